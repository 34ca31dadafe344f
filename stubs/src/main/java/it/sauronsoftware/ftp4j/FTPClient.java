// Stand-in for ftp4j's FTPClient, over Apache Commons Net.
package it.sauronsoftware.ftp4j;

import java.io.*;

import org.apache.commons.net.ftp.FTP;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	public void connect( String host, int port ) throws IOException { ftp.connect( host, port ); }

	public void login( String username, String password ) throws IOException {
		check( ftp.login( username, password ) && ftp.setFileType( FTP.BINARY_FILE_TYPE ) );
		ftp.enterLocalPassiveMode();
	}

	public void changeDirectory( String path ) throws IOException { check( ftp.changeWorkingDirectory( path ) ); }

	public void createDirectory( String name ) throws IOException { check( ftp.makeDirectory( name ) ); }

	public void upload( File file ) throws IOException {
		try( FileInputStream in = new FileInputStream( file ) ){ check( ftp.storeFile( file.getName(), in ) ); }
	}

	public void disconnect( boolean sendQuit ) throws IOException {
		if( sendQuit )
			ftp.logout();
		ftp.disconnect();
	}

	/**
	 * A refused reply throws an IOException holding the server's reply text here, where ftp4j
	 * throws its own FTPException.
	 */
	private void check( boolean done ) throws IOException {
		if( !done )
			throw new IOException( ftp.getReplyString().trim() );
	}
}
