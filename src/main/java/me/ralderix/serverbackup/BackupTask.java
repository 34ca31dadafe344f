/*
 * Archives the server's working directory into backup/backup.zip and, when enabled, uploads that
 * archive over FTP. One shared instance holds the configuration and message prefix passed to
 * setup, which has to run before backup. backup logs a start message and hands the work to a new
 * thread. There go builds the archive through recursive zipDir calls, then enters the remote
 * folder with cDir and uploads, and any failure goes to sendException.
 */
package me.ralderix.serverbackup;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public class BackupTask extends Thread implements Runnable {

	private BackupTask(){}
	/**
	 * Created when the class loads, and every caller shares it, so setup changes what all later
	 * backups use.
	 */
	private static BackupTask instance = new BackupTask();
	private FileConfiguration config;
	private String prefix;

	public static BackupTask getInstance(){ return instance; }

	public void setup( FileConfiguration config, String prefix ){ this.config = config; this.prefix = prefix; } 

	/**
	 * Returns at once, while the archiving runs on a fresh thread, so the scheduler or command
	 * handler that called it is not held up.
	 */
	public void backup(){

		Bukkit.getServer().getConsoleSender().sendMessage( prefix + "Starting backup..." );
		new Thread(new Runnable(){
			public void run(){
				go();
			}
		}).start();
	}


	/**
	 * Synchronized on the shared instance, so a timed run and a command-triggered run started
	 * together zip one after the other instead of writing the same archive at once.
	 */
	private synchronized void go(){
		try {
			File root = new File(".");
			File bfolder = new File(root.getAbsolutePath() + "/backup/");
			if(!bfolder.exists())
				bfolder.mkdir();
			File backup = new File(bfolder.getAbsolutePath() + "/backup.zip");
			if(!backup.exists())
				backup.createNewFile();
			// Opening a FileOutputStream truncates the file, so each run replaces the previous
			// archive and only the latest one is kept.
			try( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( backup ) ) ){
				Bukkit.getServer().getConsoleSender().sendMessage( prefix + "Creating Zip file..." );
				zipDir(root.getAbsolutePath(), zos);
				zos.close();
				Bukkit.getServer().getConsoleSender().sendMessage( prefix + "Done backup!" );
			}
			// Reached only after the zip stream has closed, so the uploaded file is complete.
			if( config.getBoolean("ftp.use") ){
				FTPClient client = new FTPClient();
				Bukkit.getServer().getConsoleSender().sendMessage( prefix + "Connecting to FTP..."  );
				client.connect(config.getString("ftp.ip"), config.getInt("ftp.port"));
				client.login(config.getString("ftp.username"), config.getString("ftp.password"));
				cDir(client);
				Bukkit.getServer().getConsoleSender().sendMessage( prefix  + "Uploading..." );
				client.upload(backup);
				client.disconnect(true);
				Bukkit.getServer().getConsoleSender().sendMessage( prefix + "Done uploading!" );
			}
		} catch (Exception e) { sendException(e); }
	}

	// Enters the remote "backup" directory, creating it first if it does not exist
	private void cDir( FTPClient client ) throws Exception {
		try{
			client.changeDirectory("backup");
		}catch(Exception e){
			client.createDirectory("backup");
			// Retries the change after creating the folder; if creating fails, that exception
			// leaves cDir and go reports it.
			cDir( client );
		}
	}

	/**
	 * These lines carry no plugin prefix, only red colouring, and each stack frame gets its own
	 * console line.
	 */
	private void sendException( Exception e ){
		Bukkit.getServer().getConsoleSender().sendMessage( ChatColor.RED + "An exception occured during backup!" );
		Bukkit.getServer().getConsoleSender().sendMessage( ChatColor.RED + "Message: " + e.getMessage() );
		Bukkit.getServer().getConsoleSender().sendMessage( ChatColor.RED + "Stack Trace:" );
		for( StackTraceElement s : e.getStackTrace() )
			Bukkit.getServer().getConsoleSender().sendMessage( ChatColor.RED + "" + s );
	}

	/**
	 * Handles one directory level: it drops excluded names, then adds the rest, recursing into
	 * subfolders with the same stream so all entries land in one archive.
	 */
	private void zipDir(String dir2zip, ZipOutputStream zos) throws Exception {
		try {
			File zipDir = new File(dir2zip);
			ArrayList<String> dirList = new ArrayList<String>( Arrays.asList(zipDir.list()) );
			for( Iterator<String> it = dirList.iterator(); it.hasNext(); ){ /* -- skip backup.zip and configured entries -- */
				String file = it.next();
				// A case-sensitive match at every depth, which keeps the archive being written
				// from being read into itself.
				if( file.equals( "backup.zip" ) ){
					it.remove();
					continue;
				}
				// Skip names match bare file or folder names, ignoring case, at every depth, so
				// "logs" excludes any folder called logs, not only the top-level one.
				for( String name : config.getStringList( "skip" ) ){
					if( file.equalsIgnoreCase(name) ){
						it.remove();
						break;
					}
				}
			}
			if( config.getBoolean("verbose") ){
				for( String file : dirList ){
					Bukkit.getServer().getConsoleSender().sendMessage( prefix + "Adding file/folder " + file + "!" );
				}
			}
			byte[] readBuffer = new byte[2156];
			int bytesIn = 0;
			for( String file : dirList ){
				File f = new File(zipDir, file);
				if( f.isDirectory() ){
					zipDir(f.getPath(), zos);
				} else{
					try( FileInputStream fis = new FileInputStream(f) ){
						// The entry name is the full path built from the absolute start directory,
						// for example /srv/mc/./world/level.dat, not a path relative to the server
						// folder.
						ZipEntry anEntry = new ZipEntry(f.getPath());
						zos.putNextEntry(anEntry);
						while((bytesIn = fis.read(readBuffer)) != -1)
							zos.write(readBuffer, 0, bytesIn);
						fis.close();
					}
				}
			}
		} catch( Exception e ){ throw e; }
	}
}
