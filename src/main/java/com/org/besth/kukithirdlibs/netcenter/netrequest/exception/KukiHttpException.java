/*
 * Checked exception for the HTTP layer that keeps its own message, a separate Throwable and an
 * optional Response. The message-based constructor and setter wrap the text in a new Throwable.
 * The Throwable-based ones store the cause's full printed stack trace as the message.
 * printStackTrace prints that inner Throwable, not this exception's own trace.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.exception;

import com.org.besth.kukithirdlibs.netcenter.netrequest.response.Response;

import java.io.PrintWriter;
import java.io.StringWriter;

public class KukiHttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorMsg;

	private Throwable e;

	/**
	 * Null unless setResponse is called by code that has a response to report.
	 */
	private Response<?> response;

	public KukiHttpException() {
		this("KukiHttpException");
	}

	public KukiHttpException(String msg) {
		errorMsg = msg;
		e = new Throwable(errorMsg);
	}

	public KukiHttpException(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		errorMsg = sw.toString();
		this.e = e;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		e = new Throwable(errorMsg);
	}

	public void setErrorException(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		errorMsg = sw.toString();
		this.e = e;
	}

	public void setResponse(Response<?> response) {
		this.response = response;
	}

	public Response<?> getResponse() {
		return this.response;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void printStackTrace() {
		e.printStackTrace();
	}

}
