package com.synezo.usernoteclient;

/**
 * The pages of the Usernote server, each as its path below the root URL of the client.
 */
public enum UsernoteURLS {

	SIGNIN_URL("signin.action"),
	DOGETPROJECTS_URL("doGetProjects.action"),
	DOPUBLISHPROTOTYPE_URL("doPublishPrototype.action"),
	LISTPROTOTYPES_URL("listPrototypes.action"),
	LISTPROJECTS_URL("listProjects.action"),
	PUBLISHFORTEST_URL("publishForTest.action"),
	DONEWPROTOTYPEVERSION_URL("doNewPrototypeVersion.action"),
	ACCOUNTSETTINGS_URL("accountSettings.action"),
	LIST_USERS_URL("listUsers.action"),
	LIST_USERS_ADMIN_URL("listUsersAdmin.action"),
	DOGETLOGINTOKEN_URL("doGetLoginToken.action"),
	CHECK_SAML("checkSaml.action");

	private final String path;

	private UsernoteURLS(String path) {
		this.path = path;
	}

	/**
	 * @return the root URL of the current client (it ends with "/") followed by the path of this page
	 */
	public String getCompleteURL() {
		return UsernoteClient.getInstance().getUsernoteRootURL() + path;
	}

}
