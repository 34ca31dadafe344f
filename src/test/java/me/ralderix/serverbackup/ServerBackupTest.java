/*
 * Tests the ServerBackup plug-in end to end by loading it once into Bukkit's server class and
 * capturing System.out in a shared buffer. Each backup run resets that buffer, dispatches the
 * backup command and polls the printed text for a closing message, then checks the files left in
 * backup/. All tests share the plug-in's live configuration, so the FTP test turns uploading back
 * off before it ends.
 */
package me.ralderix.serverbackup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.*;
import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// Runs in target/server, where the stand-in server loads the plug-in
class ServerBackupTest {

	/**
	 * Receives everything System.out prints once enable redirects it; backup resets it so await
	 * sees only the latest run.
	 */
	static ByteArrayOutputStream console = new ByteArrayOutputStream();
	static YamlConfiguration config;

	@BeforeAll
	static void enable() throws Exception {
		System.setOut( new PrintStream( console ) );
		// This is the same YamlConfiguration the plug-in's getConfig wraps, so set calls change
		// its settings in memory without writing config.yml.
		config = Bukkit.getServer().load( ServerBackupTest.class.getClassLoader() ).getConfig().yaml;
		// Waits for the backup that follows enabling, so its messages don't fall into a later
		// test's output.
		await( "Done backup!" );
	}

	// Waits for text; returns what the console printed since the reset
	static String await( String text ) throws Exception {
		// Polls every 100 ms, up to 300 times, which is about 30 seconds.
		for( int i = 0; i < 300 && !console.toString().contains( text ); i++ )
			Thread.sleep( 100 );
		assertTrue( console.toString().contains( text ), "" + console );
		return "" + console;
	}

	static String backup( String text ) throws Exception {
		console.reset();
		Bukkit.getServer().dispatch( Bukkit.getServer().getConsoleSender(), "backup" );
		return await( text );
	}

	@Test
	void enableSavesTheDefaults() throws Exception {
		String saved = Files.readString( Path.of( "plugins/ServerBackup/config.yml" ) );
		assertTrue( saved.contains( "interval: 30" ) && saved.contains( "port: 21" ) );
	}

	@Test
	void backupZipsTheServerFolder() throws Exception {
		Files.createDirectories( Path.of( "sub" ) );
		// hello.txt should be zipped, while sub/backup.zip and Logs should be left out by name.
		for( String name : new String[]{ "hello.txt", "sub/backup.zip", "Logs" } )
			Files.writeString( Path.of( name ), name );
		String printed = backup( "Done backup!" );
		assertTrue( printed.contains( "Started backup!" ) && !printed.contains( "Adding file/folder" ), printed );
		try( ZipFile zip = new ZipFile( "backup/backup.zip" ) ){
			String names = zip.stream().map( entry -> entry.getName() ).toList().toString();
			assertTrue( names.contains( "/hello.txt" ) && !names.contains( "backup.zip" ) && !names.contains( "/Logs" ) );
		}
		// A symbolic link to a missing file makes the next backup fail, and deleting it afterwards
		// lets later backups succeed.
		Path link = Files.createSymbolicLink( Path.of( "dangling" ), Path.of( "missing" ) );
		backup( "An exception occured during backup!" );
		Files.delete( link );
	}

	@Test
	void commandNeedsThePermission(){
		StringBuilder replies = new StringBuilder();
		console.reset();
		Bukkit.getServer().dispatch( new CommandSender(){
			public void sendMessage( String message ){ replies.append( message ); }
			public boolean hasPermission( String name ){ return false; }
		}, "backup" );
		assertEquals( "ServerBackup > You don't have permission!", "" + replies );
		// An empty buffer shows that the refused command started no backup.
		assertEquals( 0, console.size() );
	}

	@Test
	void uploadsOverFtpAndReportsARefusedFolder( @TempDir Path home ) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		BaseUser user = new BaseUser();
		user.setName( "mc" );
		user.setPassword( "secret" );
		user.setHomeDirectory( "" + home );
		factory.getUserManager().save( user );
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress( "127.0.0.1" );
		// Port 0 takes any free port, which is read back after the server starts.
		listener.setPort( 0 );
		factory.addListener( "default", listener.createListener() );
		var server = factory.createServer();
		server.start();
		config.set( "ftp.use", true );
		config.set( "ftp.ip", "127.0.0.1" );
		config.set( "ftp.port", factory.getListener( "default" ).getPort() );
		config.set( "ftp.username", "mc" );
		config.set( "ftp.password", "secret" );
		// A new BaseUser has no WritePermission, so the server refuses the writes and the backup
		// reports an exception.
		backup( "An exception occured during backup!" );
		user.setAuthorities( List.of( new WritePermission() ) );
		factory.getUserManager().save( user );
		backup( "Done uploading!" );
		// Turned off before stopping, so later backups don't try to upload.
		config.set( "ftp.use", false );
		server.stop();
		// -1 means the copy uploaded under the FTP home matches the local zip byte for byte.
		assertEquals( -1, Files.mismatch( Path.of( "backup/backup.zip" ), home.resolve( "backup/backup.zip" ) ) );
	}
}
