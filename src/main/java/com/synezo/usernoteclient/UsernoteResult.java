package com.synezo.usernoteclient;

/**
 * The result of a call of the Usernote client: a status (STATUS_OK or one of the client's ERROR_* codes),
 * a message, the server's response (a String, or a File for zip and octet-stream answers) and bean data
 * (the URL of a web page that belongs to the result).
 */
public class UsernoteResult {

	private int status;
	private String message;
	private Object response;
	private String beanData;

	public UsernoteResult() {
	}

	public UsernoteResult(int status) {
		this.status = status;
	}

	public UsernoteResult(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}

	public String getBeanData() {
		return beanData;
	}

	public void setBeanData(String beanData) {
		this.beanData = beanData;
	}

}
