/*
 * Checked loader exception whose getMessage returns the text given to the constructor.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.exeception;

public class LoaderException extends Exception {

	protected String msg;
	
	public LoaderException(String msg){
		this.msg = msg;
	}
	
	@Override
	public String getMessage() {
		return this.msg ;
	}
	
	
}
