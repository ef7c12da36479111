/*
 * Gives the app a per-installation id. The first call writes a random dashless UUID to a file in
 * the app's files directory, and later calls in the process return the static cached value.
 */
package me.fenvoza.simplephone.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

	private static String		installationId	= null;

	/**
	 * Synchronized so that concurrent first calls cannot both create the file. Any I/O failure
	 * surfaces as a RuntimeException.
	 */
	synchronized public static String getInstallationId( Context context ) {
		if ( installationId == null ) {
			File installation = new File( context.getFilesDir(),"INSTALLATION");
			try {
				if ( ! installation.exists() ) {
					// A UUID of 8-4-4-4-12 hex digits becomes 32 hex characters.
					writeInstallationFile( installation,UUID.randomUUID().toString().replace( "-","" ));
				}
				installationId = readInstallationFile( installation );
			}

			catch ( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}

		return installationId;
	}

	private static String readInstallationFile( File installation ) throws IOException {
		RandomAccessFile f = new RandomAccessFile( installation,"r" );
		byte[] bytes = new byte[(int) f.length()];
		f.readFully( bytes );
		f.close();

		return new String( bytes );
	}

	private static void writeInstallationFile( File installation,String id ) throws IOException {
		FileOutputStream out = new FileOutputStream( installation );
		out.write( id.getBytes() );
		out.close();
	}
}
