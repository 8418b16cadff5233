package com.peldavia.core;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.util.Log;

import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownClientException;
import com.peldavia.exceptions.UnknownRepositoryException;
import com.peldavia.exceptions.UnknownVerificationException;
import com.peldavia.exceptions.UploadRepositoryException;
import com.peldavia.objects.impl.DownloadFile;
import com.peldavia.objects.impl.User;
import com.peldavia.sdk.api.clients.ClientTypes;
import com.peldavia.sdk.api.clients.Connection;
import com.peldavia.sdk.api.clients.communication.GetWorkflowImage_Response;
import com.peldavia.sdk.api.clients.communication.ItemList;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;
import com.peldavia.sdk.api.repository.ImageFormat;
import com.peldavia.sdk.api.repository.communication.GetFileThumbnail_Response;
import com.peldavia.sdk.api.repository.communication.RepositoryFile;
import com.peldavia.sdk.api.repository.communication.RepositoryFolder;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;
import com.peldavia.sdk.api.verification.communication.VerificationVariable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handling server interactions and retrieving data
 */
public class FunctionsHandler{

	//variable
	private static FunctionsHandler instance = null;
	private Connection networkConnection = null;
	private com.peldavia.sdk.api.repository.Connection repositoryConnection = null;
	private com.peldavia.sdk.api.verification.Connection verificationConnection = null;
	
	private List timeoutListeners = null;

	private List<WorkflowSettings> workflows = null;
	private WorkflowSettings workflow = null;
	private List<Drawable> workflowsImages = new ArrayList<Drawable>();
	private Drawable workflowsImage = new DrawableContainer();
	private boolean isLoginRequired = false;
	private User loggedUser = null;
	private boolean isConnected = false;
	/**
	 * Holds a workflow id, as matched by setSelectedWorkflow, not an index.
	 */
	private int selectedWorkflow = 0;
	private List<QuestionSettings> questionSettingsList = null;
	private List<ItemList> pickList = null;
	private String serverVersion = null;
	
	private int dimQuestionList = 0;
	private String errorServer = "";

	private String bottomMessage = "";
	
	private List<RepositoryObject> objects = null;
	private boolean isRepoConnected = false; 
	private boolean isVeriConnected = false;
	private RepositoryObject object = null;
	/**
	 * -1 until an object is selected. setSelectedRepoObject moves the old value into
	 * fatherSelectedObject.
	 */
	private int selectedObject = -1;
	private int fatherSelectedObject = -1;
	private List<RepositoryObject> selRepoObjects = null;
	private List<RepositoryObject> selRepoSearcObjects = null;
	private List<RepositoryFolder> selRepoFolders = null;
	private List<RepositoryFile> selRepoFiles = null;

	private Drawable objectImage = new DrawableContainer();
	private Drawable documentImage = new DrawableContainer();
	private List<Drawable> documentImages = new ArrayList<Drawable>();
	
	private String idShareDownloadFile = null;
	/**
	 * Every share created by downloadFileFromRepository. They are all removed together when a
	 * download is stopped.
	 */
	private List<DownloadFile> SharedFiles = new ArrayList<DownloadFile>();

	/**
	 * While true, stopping a download leaves the recorded shares in place.
	 */
	private boolean inDownload = false;
	
	// Verification
	private List<VerificationDocument> verificationDocuments = null;
	private List<VerificationDocument> approveDocuement = null;
	private List<VerificationDocument> rejectDocuement = null;
	private VerificationDocument selVeriDocument = null;
	private List<VerificationVariable> verificationVariables = null;
	private List<VerificationVariable> verificationUserVariables = null;
	private List<VerificationVariable> verificationServerVariables = null;

	private String tempDownload;
	private String uploadFile;
	
	private boolean allowed;
	private boolean repoAllowed;
	private boolean veriAllowed;

	/**
	 * This private constructor is used for the singleton pattern
	 */
	private FunctionsHandler(){ //Private constructor is used prevent other objects to generate its own
		timeoutListeners = new ArrayList();
		serverVersion = "1";
	}

	/**
	 * This method must be used to get the instance class
	 * @return the instance of the class
	 */
	public static FunctionsHandler getInstance(){
		// Created lazily on the first call. The constructor starts with an empty listener list and
		// serverVersion "1".
		if (instance == null){
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> New instance created.");
			instance = new FunctionsHandler();
		}
		return instance;
	}

	/**
	 * This method must be used to reset the instance of the class
	 */
	public void releaseInstance(){
		// Drops every cached list and connection without logging out or disposing, then nulls the
		// static instance so the next getInstance builds a new object.
		this.objects = null;
		this.workflows = null;
		this.serverVersion = null;
		this.workflowsImages = null;
		this.pickList = null;
		this.questionSettingsList = null;
		this.answers = null;
		this.networkConnection = null;
		this.repositoryConnection =  null;
		this.verificationConnection = null;

		// timeoutListeners is nulled after clearing, so neither this method nor logout may run
		// again on the same object.
		timeoutListeners.clear();
		timeoutListeners = null;

		this.errorServer = null;
		this.bottomMessage = null;
		this.idShareDownloadFile = null;
		this.tempDownload = null;
		this.uploadFile = null;
		// From here on, getInstance returns a fresh object. References held elsewhere still point
		// to this cleared one.
		instance = null;

		this.selRepoFiles = null;
		this.selRepoFolders =  null;
		this.selRepoObjects = null;
		this.selRepoSearcObjects = null;

		this.verificationDocuments = null;
		this.verificationVariables = null;
		this.verificationUserVariables = null;
		this.verificationServerVariables = null;
		this.selVeriDocument = null;
		this.SharedFiles = null;
		
		try {
			// Any Throwable from finalize is ignored.
			this.finalize();
		} catch (Throwable e) {

		}
	}

	public String getErrorServer() {
		return errorServer;
	}

	public void setErrorServer(String errormessage) {
		this.errorServer = errormessage;
	}	

	public String getBottomMessage() {
		return bottomMessage;
	}

	public void setBottomMessage(String bottomMessage) {
		this.bottomMessage = bottomMessage;
	}

	public int getDimQuestionList() {
		return dimQuestionList;
	}

	public void setDimQuestionList(int dim) {
		this.dimQuestionList = dim;
	}

	/**
	 * Obtain the list of all ItemList of one question
	 */

	public List<ItemList> getSelectedItemList(){
		return pickList;
	}
	public void setSelectedItemList(List picklist) {
		this.pickList = picklist;
	}


	/**
	 * This method retrieve the itemlist of single question that use pickList
	 */
	public List<ItemList> retrieveItemList(int workflowID, int questionID) {

		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> retrieveItemList: "+ workflowID + ", " + questionID);
		// On failure the exception is logged and the previously cached pick list is returned
		// unchanged, which may be null.
		try{
			pickList = networkConnection.getItemList(workflowID, questionID);
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> retrieveItemList: successfull " + pickList.size());
		} catch (Exception e) { 
			Log.e("DocumentNavigatorMobile", "FunctionsHandler >> retrieveItemList Catched Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return pickList;
	}

	/**
	 * This method permit to get the list of questionSettings of the selected workflow
	 */
	public List<QuestionSettings> getQuestionSettingsList() {
		return questionSettingsList;
	}

	/**
	 * This method permit to set the list of questionSettings of the selected workflow
	 */
	public void setQuestionSettingsList(List<QuestionSettings> questions) {
		questionSettingsList = questions;
	}


	/**
	 * The answers of the selected workflow
	 */
	private List<String> answers = new ArrayList<String>();

	public List<String> getAnswers() {
		return answers;
	}

	public void setAnswers(int id, String value) {
		// Inserts at position id and shifts later answers one place to the right. id must lie
		// between 0 and the current size.
		this.answers.add(id, value);
	}

	/**
	 * This method must be used to retrieve the instance of the objects list of the selected repository
	 */
	public List<RepositoryObject> getObjects() {
		return objects;
	}

	/**
	 * This method must be used to retrieve the instance of the workflows list
	 */
	public List<WorkflowSettings> getWorkflows(){
		return workflows;
	}

	/**
	 * This method must be used to set the instance of the workflows list
	 */

	public void setWorkflows(List<WorkflowSettings> workflows) {
		this.workflows = workflows;
	}

	/**
	 * This method must be used to set the instance of the workflows Images List
	 */
	public void setWorkflowsImages(List<Drawable> workflowsImages) {
		this.workflowsImages = workflowsImages;
	}

	/**
	 * This method must be used to get the instance of the workflows Images List
	 */
	public List<Drawable> getWorkflowImages(){
		return workflowsImages;
	}
	
	public void connectRepository(String server, int port, String clientID) throws LoginException, UnknownRepositoryException, Exception{

		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Repository Connect ");
		// Any earlier repository connection is closed first. A failure there is recorded in
		// errorServer and logged, but it does not stop the new connection.
		if (repositoryConnection != null)
			try{
				disconnectRepository();
			} catch (Exception e){ 
				this.setErrorServer(this.repositoryConnection.getLastError());
				Log.e("DocumentNavigatorMobile", "FunctionsHandler >> Repository disconnect Catched Exception: ", e);
			}

		
		// The service port is derived from the configured one: plain connections use port + 3 and
		// https uses port + 4, so a configured 8080 becomes 8083 or 8084.
		int active_port = port + 3;
		boolean ssl = false;
		String[] partsServer = server.split("://");
		if (partsServer.length > 1) {
			if (partsServer[0].equals("http")) {
				server = partsServer[1];
			} else if (partsServer[0].equals("https")) {
				server = partsServer[1];
				ssl = true;
				active_port = port + 4;
			}
		} else {
			server = partsServer[0];
		}

		Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connecting to repository: " + server + ":" + active_port + " from: " + clientID + "with SSL: " + ssl);

		// The new connection replaces the old reference even if disconnecting failed.
		this.repositoryConnection = new com.peldavia.sdk.api.repository.Connection(server, active_port, clientID, ssl);

		try {
			// Authenticate the client
			if(Configuration.getInstance().getUser() != null){
				// Login runs only when Configuration holds a user. Otherwise repoAllowed keeps
				// whatever value an earlier call left.
				this.repoAllowed = repositoryConnection.login(
						Configuration.getInstance().getUser(), 
						Configuration.getInstance().getPassword());
			}
			
			Log.d("DocumentNavigatorMobile","FunctionsHandler >> Repository Client IsAllowed: " + this.repoAllowed);
			// Fixed version
			this.serverVersion = "1";
			Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connected to server version: " + this.serverVersion);


			if (!repoAllowed) {
				// A last error that is null or the literal text "null" counts as no server
				// message, and the refusal is reported as a LoginException instead.
				if(repositoryConnection.getLastError() != null && repositoryConnection.getLastError().compareTo("null") != 0){
					throw new com.peldavia.exceptions.UnknownRepositoryException(repositoryConnection.getLastError());
				}else{
					throw new LoginException("");
				}
			} else {
				this.isRepoConnected = true;
			}
		} catch(com.peldavia.exceptions.UnknownRepositoryException myEx){
			// Rethrowing builds a new exception from the message only, so the original stack trace
			// is not kept.
			throw new com.peldavia.exceptions.UnknownRepositoryException(myEx.getMessage());		
		} catch (IOException e){
			// IOExceptions are rethrown without message or cause. Other exceptions, including
			// LoginException, propagate unchanged.
			throw new IOException();
		}

	} 

	public void connectVerification(String server, int port, String clientID) throws LoginException, UnknownVerificationException, Exception{

		// Works like connectRepository for the verification service, with the same port and scheme
		// rules.
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Verification Connect start... ");
		if (verificationConnection != null) {
			try{
				disconnectVerification();
			} catch (Exception e){ 
				this.setErrorServer(this.verificationConnection.getLastError());
				Log.e("DocumentNavigatorMobile", "FunctionsHandler >> Verication disconnect Catched Exception: ", e);
			}
		}

		int active_port = port + 3;
		boolean ssl = false;
		String[] partsServer = server.split("://");
		if (partsServer.length > 1) {
			if (partsServer[0].equals("http")) {
				server = partsServer[1];
			} else if (partsServer[0].equals("https")) {
				server = partsServer[1];
				ssl = true;
				active_port = port + 4;
			}
		} else {
			server = partsServer[0];
		}

		Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connecting to verification: " + server + ":" + active_port + " from: " + clientID + "with SSL: " + ssl);

		this.verificationConnection = new com.peldavia.sdk.api.verification.Connection(server, active_port, clientID, ssl);
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Verification Connect successful... ");
		try {
			
			// Authenticate the client
			if(Configuration.getInstance().getUser() != null){
				this.veriAllowed = verificationConnection.login(
						Configuration.getInstance().getUser(),
						Configuration.getInstance().getPassword());
			}
			
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Verification Client IsAllowed: "+this.veriAllowed);
			// Fixed version
			this.serverVersion = "1";
			Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connected to server version: " + this.serverVersion);
			
			if (!this.veriAllowed) {
				if(verificationConnection.getLastError() != null && verificationConnection.getLastError().compareTo("null") != 0){
					throw new com.peldavia.exceptions.UnknownVerificationException(verificationConnection.getLastError());
				}else{
					throw new LoginException("");
				}
			} else {
				this.isVeriConnected = true;
			}

		}catch(com.peldavia.exceptions.UnknownVerificationException myEx){
			throw new com.peldavia.exceptions.UnknownVerificationException(myEx.getMessage());	
		} catch (IOException e){
			throw new IOException();
		}

	} 
	
	public void connectVerification(String server, int port, String user, String password, String clientID) throws LoginException, UnknownVerificationException, Exception{

		// Same as the other connectVerification, but logs in with the given user and password.
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Verification for service connect start... ");
		if (verificationConnection != null) {
			try{
				disconnectVerification();
			} catch (Exception e){ 
				this.setErrorServer(this.verificationConnection.getLastError());
				Log.e("DocumentNavigatorMobile", "FunctionsHandler >> Verication for service disconnect Catched Exception: ", e);
			}
		}

		int active_port = port + 3;
		boolean ssl = false;
		String[] partsServer = server.split("://");
		if (partsServer.length > 1) {
			if (partsServer[0].equals("http")) {
				server = partsServer[1];
			} else if (partsServer[0].equals("https")) {
				server = partsServer[1];
				ssl = true;
				active_port = port + 4;
			}
		} else {
			server = partsServer[0];
		}
		Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connecting to verification for service: " + server + ":" + active_port + " from: " + clientID + "with SSL: " + ssl);

		this.verificationConnection = new com.peldavia.sdk.api.verification.Connection(server, active_port, clientID, ssl);
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Verification for service Connect successful... ");
		try {
			
			// Authenticate the client
			if(user != null){
				this.veriAllowed = verificationConnection.login(user, password);
			}
			
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Verification for service Client IsAllowed: "+this.veriAllowed);
			// Fixed version
			this.serverVersion = "1";
			Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connected to server version: " + this.serverVersion);
			
			if (!this.veriAllowed) {
				if(verificationConnection.getLastError() != null && verificationConnection.getLastError().compareTo("null") != 0){
					throw new com.peldavia.exceptions.UnknownVerificationException(verificationConnection.getLastError());
				}else{
					throw new LoginException("");
				}
			} else {
				this.isVeriConnected = true;
			}

		}catch(com.peldavia.exceptions.UnknownVerificationException myEx){
			throw new com.peldavia.exceptions.UnknownVerificationException(myEx.getMessage());	
		} catch (IOException e){
			throw new IOException();
		}
	} 

	/**
	 * This method connect the singleton to the server and retrieve all the information about network connection
	 * @param server
	 * @param port
	 * @param clientID (String UUID)
	 * @throws UnknownClientException 
	 * @throws Exception 
	 * @throws IOException 
	 */
	public void connect(String server, int port, String clientID) throws UnknownClientException, Exception{
		// Connects the main client, loads the server configuration into Configuration and checks
		// whether this client may connect. Callers must check isConnected afterwards, because a
		// refused client with no server message returns normally.
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Connect ");
		if (networkConnection != null)
			try{
				disconnect();
			} catch (Exception e){ 
				this.setErrorServer(this.networkConnection.getLastError());
				Log.e("DocumentNavigatorMobile", "FunctionsHandler >> Disconnect Catched Exception: ", e);
			}

		int active_port = port + 3;
		boolean ssl = false;

		String[] partsServer = server.split("://");
		if (partsServer.length > 1) {
			if (partsServer[0].equals("http")) {
				server = partsServer[1];
			} else if (partsServer[0].equals("https")) {
				server = partsServer[1];
				ssl = true;
				// This method only sets the SSL preference to true. It does not reset it for a
				// plain connection.
				CoreFactory.Prefs().setSsl(true);
				active_port = port + 4;
			}
		} else {
			server = partsServer[0];
		}

		this.networkConnection = new Connection(server, active_port, clientID, ClientTypes.Mobile, ssl);

		//Get Configuration value from server	
		JSONObject obj;
		try {
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Get Configuration value from server"); 
			// JSONObject.getString throws when a key is missing, so the keys are read in this
			// order. A missing key skips every key after it, and values already assigned stay.
			obj = new JSONObject(networkConnection.getConfiguration(clientID, "")); 
			Configuration.SPARAM_DEFAULTFOLDER = obj.getString("DefaultFolder"); 
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Default folder: " + Configuration.SPARAM_DEFAULTFOLDER); 
			
			// Each flag arrives as a string and is parsed as an integer. A non-numeric value
			// throws and ends the parsing at that key.
			if (obj.getString("KeepOriginal") != null)
				Configuration.SPARAM_KEEPORIGINAL = Integer.parseInt(obj.getString("KeepOriginal")); 
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Keep original: " + Configuration.SPARAM_KEEPORIGINAL); 
			
			if (obj.getString("AllowFolderBrowse") != null)
				Configuration.SPARAM_ALLOWFOLDERBROWSE = Integer.parseInt(obj.getString("AllowFolderBrowse")); 
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> AllowFolderBrowse: " + Configuration.SPARAM_ALLOWFOLDERBROWSE); 
			
			if (obj.getString("AllowRepository") != null)
				Configuration.SPARAM_ALLOWREPOSITORY = Integer.parseInt(obj.getString("AllowRepository")); 
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> AllowRepository: " + Configuration.SPARAM_ALLOWREPOSITORY); 
		
			if (obj.getString("AllowVerification") != null)
				Configuration.SPARAM_ALLOWVERIFICATION = Integer.parseInt(obj.getString("AllowVerification")); 
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> AllowVerification: " + Configuration.SPARAM_ALLOWVERIFICATION); 

			if (obj.getString("EnforcePolicy") != null) 
				Configuration.SPARAM_ENFORCEPOLICY = Integer.parseInt(obj.getString("EnforcePolicy")); 
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Enforce policy: " + Configuration.SPARAM_ENFORCEPOLICY); 
		} catch (Throwable e) {
			// The catch takes any Throwable, so a bad configuration never stops the connection.
			Log.e("DocumentNavigatorMobile", "FunctionsHandler >> Could not parse malformed JSON: \"" + e + "\""); 
		}
		
		// The server's default folder is stored only when the preferences have none, so a folder
		// already kept there wins.
		if(CoreFactory.Prefs().getDefaultFolder().isEmpty())
			CoreFactory.Prefs().setDefaulFolder(Configuration.SPARAM_DEFAULTFOLDER);

		Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connecting to: " + server + ":" + active_port + " from: " + clientID + "with SSL: " + ssl);
		
		// Without a logged user, only the device is checked. With one, its name, password and
		// email are sent. A logged user with an empty name skips both calls, and allowed keeps the
		// value from the previous run.
		try {
			
			// Check if the connection is alive
			boolean checkConnection = networkConnection.checkConnection();
			// The check result is only logged. A dead connection is not treated as an error here.
			if (checkConnection){
				Log.d("DocumentNavigatorMobile", "FunctionsHandler >> CheckConnection: " + checkConnection);
			}
			
			// Authenticate the client
			if(CoreFactory.Funcs().getLoggedUser() == null)
				this.allowed = networkConnection.clientIsAllowed(Configuration.PARAM_DEVICENAME);
			else if(!CoreFactory.Funcs().getLoggedUser().getName().equals(""))
				this.allowed = networkConnection.clientIsAllowed(
						clientID , CoreFactory.Funcs().getLoggedUser().getName(), CoreFactory.Funcs().getLoggedUser().getPassword(), 
						CoreFactory.Funcs().getLoggedUser().getEmail(), "", 
						Configuration.PARAM_DEVICENAME);
			
			
			
			Log.d("DocumentNavigatorMobile","FunctionsHandler >> ClienIsAllowed: " + this.allowed);
			this.serverVersion = "1";
			Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connected to server version: " + this.serverVersion);

			if (!this.allowed) {
				// A refused client with a server message raises UnknownClientException with an
				// empty message. Without a message, the error is stored and the method returns,
				// leaving isConnected as it was.
				if(networkConnection.getLastError() != null && !networkConnection.getLastError().isEmpty()){
					throw new UnknownClientException("");
				}else{
					this.setErrorServer(networkConnection.getLastError());
				}
			} else {
				// Whether login is required is read only after the client has been accepted.
				this.isLoginRequired = networkConnection.isLoginRequired();
				Log.d("DocumentNavigatorMobile","FunctionsHandler >> Connected to LoginRequired: " + this.isLoginRequired);
				this.isConnected = true;
			}

		}catch(UnknownClientException e){	
			throw new UnknownClientException("");	
		} catch (IOException e){
			throw new IOException();
		}
	}

	/**
	 * This method disconnect form the server if it was connected
	 * @throws Exception 
	 * @throws IOException 
	 */
	public void disconnectRepository() throws IOException, Exception
	{
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Repository Disconnecting...");
		// Logout and dispose run only on a live connection, but the flag is cleared either way.
		// The connection object stays until connectRepository or clear replaces it.
		if (repositoryConnection != null){
			if (repositoryConnection.isConnected()) {
					repositoryConnection.logout();
					repositoryConnection.dispose();
				}
				isRepoConnected = false;
		}
	}

	/**
	 * This method disconnect form the server if it was connected
	 * @throws Exception 
	 * @throws IOException 
	 */
	public void disconnectVerification() throws IOException, Exception
	{
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Verification Disconnecting...");
		if (verificationConnection != null){
			if (verificationConnection.isConnected()) {
					verificationConnection.logout();
					verificationConnection.dispose();
				}
				isVeriConnected = false;
		}
	}

	/**
	 * This method disconnect form the server if it was connected
	 * @throws Exception 
	 * @throws IOException 
	 */
	public void disconnect() throws IOException, Exception
	{
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Disconnecting...");
		// The main connection is disposed without a logout call, and the logged user is dropped
		// with it. Nothing happens if no connection was ever made.
		if (networkConnection != null){
			if (networkConnection.isConnected()) {
				networkConnection.dispose();
			}
			loggedUser = null;
			isConnected = false;
		}
	}
	
	public boolean isLoginRequired(){
		return this.isLoginRequired;
	}
	
	public void loginSilent(User user) throws Exception{
		boolean log = false;
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Silent login");
		if(user != null)
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> user: " + user.getName());
		else
			return;

		// Runs only for server version "1", the value every connect method sets. A user with an
		// empty name is skipped, and the login result is only logged.
		if(serverVersion.equals("1")){
			if(!user.getName().isEmpty()){
				log = networkConnection.silentLogin(user.getName(), user.getPassword(), null);
			}
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> SilentLogin Done" + log);
		}
	}

	public boolean login(User user) throws LoginException, Exception, IllegalArgumentException {
		boolean result = false;
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Login");
		// user must not be null, because its name is read before any check.
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> user: " + user.getName());

		// When the server needs no login, the result depends only on a user already kept, for
		// example one set through setLoggedUser.
		if (networkConnection.isLoginRequired()){
			if (user.getName() == null || user.getName().isEmpty()){
				this.setErrorServer(networkConnection.getLastError()); 
				return false;
			}

			// A null password is sent and stored as an empty string.
			if (!networkConnection.login(user.getName(), (user.getPassword() == null) ? "" : user.getPassword(), null)) {
				this.setErrorServer(networkConnection.getLastError()); 
				return false;
			}

			loggedUser = new User(user.getName(), (user.getPassword() == null) ? "" : user.getPassword());
		}

		if (loggedUser != null) {
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Logged user: " + loggedUser.getName());
			result = true;
		}

		return result;
	}	

	public void logout() {
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Logging out");
		// Cached lists are dropped before disconnecting, so they are gone even if disconnecting
		// fails.
		loggedUser = null;
		workflows = null;
		objects = null;
		try {
			// The repository is closed first. If that throws, the main disconnect is skipped and
			// only the error is recorded.
			disconnectRepository();
			disconnect();
		} catch (Exception e) {
			this.setErrorServer(networkConnection.getLastError()); 
			Log.e("DocumentNavigatorMobile", "FunctionsHandler >> Logout Error: Catched Exception", e);
		}
		timeoutListeners.clear();
		// The collector and finalization calls are only requests to the runtime.
		System.gc();
		Runtime.getRuntime().runFinalization();
	}
	
	/**
	 * This method retrieve the images of the workflows
	 */
	public void retrieveWorkflowsImage(){
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Retrieving workflow images");
		if (networkConnection != null && workflows != null) {
			// The list is rebuilt from scratch. A workflow without an icon adds no entry, so
			// positions here match positions in workflows only when every workflow has an icon.
			workflowsImages.clear();
			
			for (int i = 0; i < workflows.size(); i++) {
				Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Image for workflow: " + workflows.get(i).getName());
			
				// A failure for one workflow is recorded, and the loop moves on to the next.
				try{
					GetWorkflowImage_Response response = networkConnection.getWorkflowImage(workflows.get(i).getId());

					if (response != null){						
						byte[] imgB = response.getIcon();

						if (imgB != null) {
							Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Received image, creating graphics");
							ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
							Drawable drw = Drawable.createFromStream(inputStream, "workflowImage n." + i);
							workflowsImages.add(drw);
							inputStream.close();		
						}
					}
				} catch(Exception e) {
					this.setErrorServer(networkConnection.getLastError()); 
					Log.d("Error", "FunctionHandler >> RetrieveWorkflowsImage Catched Exception: "  + e.getMessage());
					Log.d("Error", Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * This method retrieve the list of the workflows
	 * @param refresh
	 * @throws Exception 
	 * @throws IOException 
	 */
	public void retrieveTemplates(User user, boolean refresh) throws IOException, Exception {
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Retrieving templates");
		
		// The server is asked only when a refresh is forced or nothing is cached. The checks below
		// run only in that case, so a cached list stays in place even while disconnected.
		if (refresh || workflows == null) {
			if (networkConnection == null)
				throw new Exception("Template requested... the connection is null.");
			if (!networkConnection.isConnected())
				throw new Exception("Template requested... the connection is not in the active state.");
			if (isLoginRequired && user == null)
				throw new Exception("Login required."); 
			
			workflows = networkConnection.getWorkflows(refresh);	
		}
	}

	/**
	 * This method prepare the ftp store
	 */
	public void prepareFtpStore(int workflowID, String ftpBasePath) {

		try {
			// Failures are logged only. The caller gets no signal.
			networkConnection.prepareFtpStore(workflowID, ftpBasePath);
		} catch (Exception e) {
			Log.e("DocumentNavigatorMobile", "FunctionsHandler >> PrepareFtpStore Catched Exception: ", e);
		}

	}
	/**
	 * This method stores the variables of the workflow
	 */
	public void storeVariables(int workflowId, String filename, boolean ftpStore, boolean singlePages, String ftpBaseFile, String ftpExtension) {

		try {
			// The second argument is always sent as an empty string. Failures are logged only.
			networkConnection.storeVariables(workflowId, "", filename, ftpStore, singlePages, ftpBaseFile, ftpExtension);
			
		} catch (Exception e) {
			Log.e("DocumentNavigatorMobile", "FunctionsHandler >> StoreVariables Catched Exception: ", e);
		}

	}

	/**
	 * This method saves the variables of the workflow
	 */
	public void saveVariables(WorkflowSettings workflow){
		try {
			networkConnection.saveVariables(workflow);
			
		} catch (Exception e) {
			Log.d("DocumentNavigatorMobile", "FunctionHandler >> SaveVariables Catched Exception: ", e);
		}

	}
	/**
	 * This method clear the information about the connection to the server. It is used to close the application or to reset the app
	 */
	public void clear(){
		// References are dropped without logout or dispose, unlike disconnect, and the connected
		// flags are reset to match.
		this.isLoginRequired = false;
		if (networkConnection != null){
			networkConnection = null;
		}
		if (repositoryConnection != null){
			repositoryConnection = null;
		}
		if (verificationConnection != null){
			verificationConnection = null;
		}
		loggedUser = null;
		workflows = null;
		pickList = null;
		isConnected = false;
		isRepoConnected = false;
		isVeriConnected = false;
	}

	/**
	 * This getter returns the instance of the current logged user
	 * @return logged user
	 */
	public User getLoggedUser() {
		return loggedUser;
	}

	/**
	 * This setter inizilize the current logged user
	 * @param user Username of the user
	 * @param password Password of the User
	 */
	public void setLoggedUser(String user, String password) {
		loggedUser = new User(user, password);
	}
	
	/**
	 * This method returns the instance of the workflowsImage
	 */
	public Drawable getWorkflowsImage(){
		return workflowsImage;
	}

	/**
	 * This method returns the flag if is connected or not
	 */
	public boolean isConnected(){		
		return isConnected;
	}

	/**
	 * This method returns the flag if is connected or not
	 */
	public boolean isRepoConnected(){		
		return isRepoConnected;
	}

	/**
	 * This method returns the flag if is connected or not
	 */
	public boolean isVeriConnected(){		
		return isVeriConnected;
	}

	/**
	 * This setter sets the flag if is connected or not
	 */
	public void setConnected(boolean isConnected){		
		this.isConnected = isConnected;
	}

	/**
	 * this getter is used to get the actual workflow selected
	 * @return selected workflow
	 */
	public int getSelectedWorkflow(){
		return selectedWorkflow;
	}

	/**
	 * this setter is used to set the actual workflow selected
	 * @param selected workflow
	 */
	public void setSelectedWorkflow(int selectedWorkflow){
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Set selected workflow: " + selectedWorkflow);
		// selectedWorkflow holds the workflow id, not its index. The workflow with that id becomes
		// current, the last match winning. If no id matches, the previous workflow stays.
		// workflows must not be null.
		this.selectedWorkflow = selectedWorkflow;
		for (int i = 0; i < workflows.size(); i++){
			if (workflows.get(i).getId() == selectedWorkflow){
				workflow = workflows.get(i);
			}
		}
	}

	public String getConnectedServer() {
		return networkConnection.getServerAddress();
	}

	public String getServerVersion() {
		return this.serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	/**
	 * This method permit to set one workflow
	 */
	public void setWorkflow(WorkflowSettings workflow) {
		this.workflow = workflow;
	}

	public WorkflowSettings getWorkflow() {
		return this.workflow;
	}

	public void searchRepository(String query) throws IOException, Exception {


		if (repositoryConnection == null) {
			throw new Exception("Search requested... the Repository connection is null.");
		}
		// Results go into selRepoSearcObjects, which setSelectedRepoObject reads when searching is
		// true.
		this.selRepoSearcObjects = repositoryConnection.search(query);

	}


	/**
	 * This method permit to retrieve verification documents list from the server
	 */
	public void retrieveDocumentsVerification(boolean refresh) throws UnknownVerificationException, Exception {

		// Same caching rule as retrieveTemplates: the server is asked only on refresh or when
		// nothing is cached.
		if (refresh || this.verificationDocuments == null) {
			if (verificationConnection == null)
				throw new Exception("Documents verification requested... the Verification connection is null.");

			this.verificationDocuments = verificationConnection.getDocuments(refresh);
		}		
	}

	/**
	 * This method permit to get the verification documents of verification queue
	 */
	public List<VerificationDocument> getVerificationDocuments() {
		return verificationDocuments;
	}

	/**
	 * This method permit to retrieve the variable of the docuement
	 */
	public void retrieveVerificationVariable(VerificationDocument document) throws IOException, Exception {
		if (verificationConnection == null)
			throw new Exception("Verification variable requested... the Verification connection is null.");

		// The document's workflow id is a string and must parse as an integer, otherwise
		// NumberFormatException propagates.
		verificationVariables = verificationConnection.getVariables(
				document.getName(), 
				document.getPath(),
				Integer.parseInt(document.getWorkflowId()));

		// Split the Variables 
		if(verificationUserVariables != null)
			verificationUserVariables.clear();
		if(verificationServerVariables != null)
			verificationServerVariables.clear();

		// Variables are split by getUser into user and server lists. The lists are cleared in
		// place rather than replaced, so callers holding them see the new contents. Each list is
		// created only when the first variable of its kind arrives, so it stays null if there
		// never was one.
		for (VerificationVariable tempVar : verificationVariables) {
			if (tempVar.getUser()) {
				if (verificationUserVariables == null)
					verificationUserVariables = new ArrayList<VerificationVariable>();
				verificationUserVariables.add(tempVar);
			}
			else {
				if (verificationServerVariables == null)
					verificationServerVariables = new ArrayList<VerificationVariable>();
				verificationServerVariables.add(tempVar);
			}
		}
	}

	/**
	 * This method permit to retrieve the variable of the docuement
	 */
	public List<VerificationVariable> getVerificationUserVariables() {
		return verificationUserVariables;
	}

	public List<VerificationVariable> getVerificationServerVariables() {
		return verificationServerVariables;
	}

	/**
	 * This method permit to retrieve the all variable of the docuement
	 */
	public List<VerificationVariable>  getVerificationVariables() {
		return verificationVariables; 
	}

	public void updateServerVariable(String key, String value) {
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Start Update List Variable");
		if(verificationVariables != null){
			for (VerificationVariable tmpVar : verificationVariables){
				// Every variable with this key is updated, not just the first. The change stays
				// local until saveVariable sends it.
				if(tmpVar.getKey().equals(key)){
					Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Found Variable key: " + key);
					tmpVar.setValue(value);
				}
			}
		}else{
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> List Variable is empty or null");
		}
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Update List Variable DONE!");
	}
	
	/**
	 * This method permit to save  the variable of the docuement
	 */
	public boolean saveVariable(VerificationDocument document) throws IOException, Exception {

		if (verificationConnection == null)
			throw new Exception("Save Variable... the Verification connection is null.");

		// All variables are sent, not only changed ones, as a JSON array such as
		// [{"name":"A","value":"1"}].
		JSONArray jArrayVar = new JSONArray();
		JSONObject jVariable;
		// verificationVariables must have been loaded by retrieveVerificationVariable first.
		for (VerificationVariable tempVar : verificationVariables){

			jVariable = new JSONObject();
			jVariable.put("name", tempVar.getKey());
			jVariable.put("value", tempVar.getValue());

			jArrayVar.put(jVariable);
		}

		return verificationConnection.updateVariables(
				document.getName(),
				document.getPath(),
				Integer.parseInt(document.getWorkflowId()), 
				jArrayVar.toString());

	}

	/**
	 * This method permit to approve the docuement
	 */
	public boolean approveDocument(VerificationDocument document) throws IOException, Exception {
		if (verificationConnection == null)
			throw new Exception("Approve Document... the Verification connection is null.");

		// As in retrieveVerificationVariable, the workflow id must parse as an integer.
		return verificationConnection.approveDocument(
				document.getName(),
				document.getPath(),
				document.getFileName(),
				Integer.parseInt(document.getWorkflowId()));
	}

	/**
	 * This method permit to reject the docuement
	 */
	public boolean rejectDocument(VerificationDocument document) throws IOException, Exception {
		if (verificationConnection == null)
			throw new Exception("Search requested... the Verification connection is null.");

		return verificationConnection.rejectDocument(
				document.getName(),
				document.getPath(),
				document.getFileName(),
				Integer.parseInt(document.getWorkflowId()));
	}

	/**
	 * This method permit to get the selected objects of repository searching
	 */
	public List<RepositoryObject> getSelRepoSearcObjects() {
		return this.selRepoSearcObjects;
	}


	/**
	 * This method permit to retrieve the objects of the repository tree from Id folder selected
	 */
	public void searchRepositoryFromId(int idParent, String filter) throws IOException, Exception {
		if (repositoryConnection == null)
			throw new Exception("Search requested... the Repository connection is null.");

		List<RepositoryFolder> tempFolder =  repositoryConnection.getFolders(idParent, filter, true);	
		List<RepositoryFile> tempFiles = repositoryConnection.getFiles(idParent, filter, true);

		// Folders come first and are flagged as folders before the files are appended, so only
		// folder entries carry the flag. Files follow in server order.
		this.selRepoObjects = new ArrayList<RepositoryObject>(tempFolder);
		for (RepositoryObject tempObj : this.selRepoObjects)
			tempObj.setIsFolder(true);
		this.selRepoObjects.addAll(tempFiles);
	}

	/**
	 * This method permit to get the selected objects child of idFolder repository
	 */
	public List<RepositoryObject> getSelRepoObjects() {
		return this.selRepoObjects;
	}

	/**
	 * This method permit to get the selected folders child of idFolder repository
	 */
	public List<RepositoryFolder> getSelRepoFolders() {
		return this.selRepoFolders;
	}

	/**
	 * This method permit to get the selected files child of idFolder repository
	 */
	public List<RepositoryFile> getSelRepoFiles() {
		return this.selRepoFiles;
	}

	public void setRepoObject(RepositoryObject object) {
		this.object = object;
	}
	
	public RepositoryObject getRepoObject(){
		return this.object;
	}

	/**
	 * This setter is used to set the current selected Object
	 * @param idSelectedObject
	 */
	public void setSelectedRepoObject(int idSelectedObject, boolean searching) {
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Set selected Object id: " + idSelectedObject);

		// The previous selection becomes the parent, so stepping into a folder records where it
		// came from. -1 means nothing was selected.
		this.fatherSelectedObject = this.selectedObject;
		this.selectedObject = idSelectedObject;

		// When not searching, objects takes priority over selRepoObjects whenever it is non-null,
		// even if it holds no match. The last match wins, and with no match the current object is
		// kept.
		if (objects != null && !searching) {
			for (int i = 0; i < objects.size(); i++) {
				if (objects.get(i).getId() == idSelectedObject)
					this.object = objects.get(i);
			}	
		}
		else if (selRepoObjects != null && !searching) {
			for (int i = 0; i < selRepoObjects.size(); i++){
				if (selRepoObjects.get(i).getId() == idSelectedObject){
					this.object = selRepoObjects.get(i);
				}
			}	
		}
		else if (selRepoSearcObjects != null && searching) {
			for (int i = 0; i < selRepoSearcObjects.size(); i++){
				if (selRepoSearcObjects.get(i).getId() == idSelectedObject){
					this.object = selRepoSearcObjects.get(i);
				}
			}	
		}
	}

	/**
	 * this getter is used to get the actual Folder selected
	 * @return selected folder
	 */
	public int getIdSelectedFolder(){
		return this.selectedObject;
	}


	/**
	 * this setter is used to set the parent of the selected object
	 */
	public void setFatherSelectedObject(int fatherSelectedObject) {
		this.fatherSelectedObject = fatherSelectedObject;
	}

	public int getFatherSelectedObject() {
		return this.fatherSelectedObject;
	}

	/**
	 * This method retrieve the image of the Object
	 */
	public void retrieveObjectImage(int idObject, int revision) {
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Retrieving object image");

		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Image for object: " + idObject);
		try{
			GetFileThumbnail_Response im_response;
			// Thumbnails are requested as JPEG for revision -1, page 1, at the preferred thumbnail
			// size. When the flag says not connected, the configured user logs in again first,
			// without setting the flag.
			if(isRepoConnected)
				im_response = repositoryConnection.getThumbnail(idObject, -1, ImageFormat.Jpg, CoreFactory.Prefs().getThumb_width(), CoreFactory.Prefs().getThumb_height(), 1);
			else{
				repositoryConnection.login(Configuration.getInstance().getUser(), Configuration.getInstance().getPassword());
				im_response = repositoryConnection.getThumbnail(idObject, -1, ImageFormat.Jpg, CoreFactory.Prefs().getThumb_width(), CoreFactory.Prefs().getThumb_height(),1);
			}
			// A null response clears the image. A response without data keeps the previous image.
			if (im_response != null){						
				byte[] imgB = im_response.getData();
				if (imgB != null) {
					Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Received image object, creating graphics");
					ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
					Drawable drw = Drawable.createFromStream(inputStream, "object image id:" + idObject);
					this.objectImage = drw;
					inputStream.close();
				}
			} else {
				objectImage = null;
			}

		} catch(Exception e) {
			this.setErrorServer(repositoryConnection.getLastError());
			Log.d("Error", "FunctionHandler >> RetrieveObjectImage Catched Exception: "  + e.getMessage());
			Log.d("Error", Log.getStackTraceString(e));
		}

	}

	/**
	 * This method retrieve the image of the document
	 */
	public void retrieveDocumentImage(VerificationDocument document) {
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Retrieving Document image");
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Image for document: " + document.getId());

		try{
			com.peldavia.sdk.api.verification.communication.GetFileThumbnail_Response im_response;
			// Same request and login rules as retrieveObjectImage, addressed by document name,
			// path and file name.
			if(isVeriConnected)
				im_response = verificationConnection.getThumbnail(
						document.getName(),
						document.getPath(),
						document.getFileName(),
						com.peldavia.sdk.api.verification.ImageFormat.Jpg, 
						CoreFactory.Prefs().getThumb_width(), 
						CoreFactory.Prefs().getThumb_height(),
						1);
			else{
				verificationConnection.login(Configuration.getInstance().getUser(), Configuration.getInstance().getPassword());
				im_response = verificationConnection.getThumbnail(document.getName(),
						document.getPath(),
						document.getFileName(),
						com.peldavia.sdk.api.verification.ImageFormat.Jpg,
						CoreFactory.Prefs().getThumb_width(), 
						CoreFactory.Prefs().getThumb_height(),
						1);
			}
			if (im_response != null){						
				byte[] imgB = im_response.getData();
				if (imgB != null) {
					Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Received image document, creating graphics");
					ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
					Drawable drw = Drawable.createFromStream(inputStream, "object image id:" + document.getId());
					this.documentImage = drw;
					inputStream.close();
				}
			} else {
				documentImage = null;
			}

		} catch(Exception e) {
			this.setErrorServer(verificationConnection.getLastError());
			Log.d("Error", "FunctionHandler >> RetrieveDocuementImage Catched Exception: "  + e.getMessage());
			Log.d("Error", Log.getStackTraceString(e));
		}

	}

	/**
	 * This method retrieve the images of the pages of the document
	 */
	public void retrieveDocumentImages(VerificationDocument document, int numberPages) {

		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Retrieving Document images");
		Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Image for document: " + document.getId());
		try{
			// Pages are numbered from 1 to numberPages, so zero or a negative count fetches
			// nothing. Images are appended and the list is not cleared here, so a second call adds
			// to the first. These requests use the gethThumb sizes, not the thumbnail sizes of
			// retrieveDocumentImage. A page the server gives no thumbnail for keeps its place as null.
			for(int i = 1; i <= numberPages; i++){
				com.peldavia.sdk.api.verification.communication.GetFileThumbnail_Response im_response;
				if(isVeriConnected)
					im_response = verificationConnection.getThumbnail(
							document.getName(),
							document.getPath(),
							document.getFileName(),
							com.peldavia.sdk.api.verification.ImageFormat.Jpg, 
							CoreFactory.Prefs().gethThumb_width(), 
							CoreFactory.Prefs().gethThumb_height(),
							i);
				else{
					verificationConnection.login(Configuration.getInstance().getUser(), Configuration.getInstance().getPassword());
					im_response = verificationConnection.getThumbnail(document.getName(),
							document.getPath(),
							document.getFileName(),
							com.peldavia.sdk.api.verification.ImageFormat.Jpg,
							CoreFactory.Prefs().gethThumb_width(), 
							CoreFactory.Prefs().gethThumb_height(),
							i);
				}
				
				if (im_response != null){						
					byte[] imgB = im_response.getData();
					if (imgB != null) {
						Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Received image document, creating graphics");
						ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
						Drawable drw = Drawable.createFromStream(inputStream, "object image id:" + document.getId());
						this.documentImages.add(drw);
						inputStream.close();
					}
				} else {
					documentImages.add(null);
				}
			}
		} catch(Exception e) {
			this.setErrorServer(verificationConnection.getLastError());
			Log.d("Error", "FunctionHandler >> RetrieveDocuementImage Catched Exception: "  + e.getMessage());
			Log.d("Error", Log.getStackTraceString(e));
		}

	}

	/**
	 * This getter returns the images of the pages of the document
	 */
	public List<Drawable> getDocumentImages(){
		return this.documentImages;
	}
	
	/**
	 * This getter returns the image of the document
	 */
	public Drawable getDocumentImage(){
		return documentImage;
	}

	/**
	 * This getter returns the image of the object
	 */
	public Drawable getObjectImage(){
		return objectImage;
	}

	/**
	 * This method allows user to download a file selected form repository
	 * @throws UnknownRepositoryException 
	 */
	public void downloadFileFromRepository(int idObject, boolean start) throws UnknownRepositoryException {
		// Requires the repository flag to be set. Otherwise it throws UnknownRepositoryException
		// with an empty message.
		if(!isRepoConnected)
			throw new UnknownRepositoryException("");

		try{

			if (start) {
				
				// start true creates a download share for the object and records it in
				// SharedFiles. A null share id raises UnknownRepositoryException carrying the
				// server's last error.
				this.inDownload = true;
				
				Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Start Download url: " + idObject);

				this.idShareDownloadFile = repositoryConnection.getDownloadUrl(idObject);


				if (this.idShareDownloadFile == null) {
					this.inDownload = false;
					throw new UnknownRepositoryException(repositoryConnection.getLastError());
				}
				// inDownload is cleared as soon as the share id arrives, before the share is
				// recorded.
				inDownload = false;
				SharedFiles.add(new DownloadFile(idObject, idShareDownloadFile));

			}
			else if (!start && !this.inDownload) {
				// start false while no download is running removes every recorded share through
				// idObject, then empties the list whether or not each removal succeeded.
				if (this.SharedFiles != null) {
					//Delete all associated shares with the current ID object
					for(int i = 0; i < this.SharedFiles.size(); i++){
						
						if(repositoryConnection.cleanDownloadUrl(idObject, this.SharedFiles.get(i).getIdShare())){
							
							Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Stop Start Download url sucessfull id:" + idObject + " shares:" + this.SharedFiles.get(i).getIdShare());
							
						}else{
							Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Stop Start Download url not successfull");
						}
					}	

					Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Start Download Clear successfull");
					SharedFiles.clear();
				}

			} else {
				// start false during a running download only logs.
				Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Stop Download Combination Error");
			}


		} catch (UnknownRepositoryException ue) {
			// Rethrown so that it passes the generic catch below, which only records the error.
			throw new UnknownRepositoryException(ue.getMessage());
		} catch(Exception e) {
			this.setErrorServer(repositoryConnection.getLastError());
			Log.d("Error", "FunctionHandler >> downloadFileFromRepositoryCatched Exception: "  + e.getMessage());
			Log.d("Error", Log.getStackTraceString(e));
		}

	}

	/**
	 * This method allows user to delete a file selected form repository
	 * @throws UnknownRepositoryException 
	 */
	public boolean deleteFileFromRepository(int idObject) throws UnknownRepositoryException {
		if (!isRepoConnected)
			throw new UnknownRepositoryException("");

		boolean deleteFile = false;
		try{
			Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Start delete file from repository: " + idObject);
				
			// A failure leaves the result false and stores the server's last error.
			deleteFile = repositoryConnection.deleteFile(idObject);
			
		} catch(Exception e) {
			this.setErrorServer(repositoryConnection.getLastError());
			Log.d("Error", "FunctionHandler >> deleteFileFromRepositoryCatched Exception: "  + e.getMessage());
			Log.d("Error", Log.getStackTraceString(e));
		}

		return deleteFile;
	}

	/**
	 * This method allows user to download a file selected form repository and save it in temp memory
	 * @throws UnknownRepositoryException 
	 */
	public void tempDownloadFileFromPrint(int idObject, String fullPath, boolean start) throws UnknownRepositoryException {

		if(!isRepoConnected)
			throw new UnknownRepositoryException("");

		if(start){
			try{
				Log.d("DocumentNavigatorMobile", "FunctionsHandler >> Start DownloadFileFromPrint: " + idObject);
				// Writes the document as PDF for revision -1 to fullPath. The returned value is
				// kept in tempDownload.
				tempDownload = repositoryConnection.getPrintDocument(idObject, -1, fullPath, ImageFormat.Pdf);

				// Reading the file back throws if there is no file at fullPath, which ends in the
				// catch below. The text itself is not kept.
				getStringFromFile(fullPath);
			} catch(Exception e) {
				tempDownload = null;
				this.setErrorServer(repositoryConnection.getLastError());
				Log.d("Error", "FunctionHandler >> downloadFileFromRepositoryCatched Exception: "  + e.getMessage());
				Log.d("Error", Log.getStackTraceString(e));
			}
		}

	}

	public static String getStringFromFile (String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		//Make sure you close all streams.
		fin.close();        
		return ret;
	}

	public static String convertStreamToString(InputStream is) throws Exception {

		// Reads with the platform default charset and ends every line with \n, so "a\r\nb" becomes
		// "a\nb\n". Closing the reader also closes the stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	public String getTempDownload(){
		return this.tempDownload;
	}

	public String getIdShareDownloadFile(){
		return this.idShareDownloadFile;
	}

	public void setInDownload(boolean state) {
		this.inDownload = state;
	}

	public boolean getInDownload(){
		return this.inDownload;
	}

	/**
	 * This method allows user to upload a file to the repository
	 */
	public void uploadFileRepository(int idObject, String fullPath, String name, int parent)
			throws UploadRepositoryException, UnknownRepositoryException {

		if(!isRepoConnected)
			throw new UnknownRepositoryException("");

		try{
			uploadFile = repositoryConnection.upload(fullPath, name, parent);

			// A null result or the text "null" counts as a failed upload.
			if (this.uploadFile == null || this.uploadFile.compareTo("null") == 0){
				if(repositoryConnection.getLastError() == null || repositoryConnection.getLastError().compareTo("null") == 0){
					throw new UnknownRepositoryException("");
				}else{
					throw new UploadRepositoryException(repositoryConnection.getLastError());
				}
			}

		} catch (UploadRepositoryException upr){
			throw new UploadRepositoryException(upr.getMessage());
		} 
		catch (UnknownRepositoryException e) {
			throw new UnknownRepositoryException("");
		}
		catch(Exception e) {
			// Other exceptions are logged only, so the method returns normally; no uploaded file is
			// left, so the caller sees the failure.
			uploadFile = null;
			Log.d("Error", "FunctionHandler >> uploadFileFromRepositoryCatched Exception: "  + e.getMessage());
			Log.d("Error", Log.getStackTraceString(e));
		}

	}



	public String getUploadFile(){
		return this.uploadFile;
	}

	/**
	 * This method adds a document to the list of the approve documents in verification
	 */
	public void setApproveDocuement(VerificationDocument approveDocuement) {
		// Appends, creating the list on first use. The same document may be added more than once.
		if (this.approveDocuement == null)
			this.approveDocuement = new ArrayList<VerificationDocument>();
		this.approveDocuement.add(approveDocuement);
	}

	/**
	 * This method adds a document to the list of the reject documents in verification
	 */
	public void setRejectDocuement(VerificationDocument rejectDocuement) {
		// Same rules as setApproveDocuement, for rejected documents.
		if (this.rejectDocuement == null)
			this.rejectDocuement = new ArrayList<VerificationDocument>();
		this.rejectDocuement.add(rejectDocuement);
	}

	/**
	 * This method return the list of the approve documents in verification
	 */
	public List<VerificationDocument> getApproveDocuements() {
		return this.approveDocuement;
	}

	/**
	 * This method return the list of the reject documents in verification
	 */
	public List<VerificationDocument> getRejectDocuements() {
		return this.rejectDocuement;
	}

	/**
	 * This method return the current selected document in verification
	 */
	public VerificationDocument getSelVeriDocument() {
		return this.selVeriDocument;
	}

	/**
	 * This method set the current selected document in verification
	 */
	public void setSelVeriDocument(VerificationDocument document) {
		this.selVeriDocument = document;
	}

}
