// Stand-in for the game server and its scheduler: loads plugins/*.jar, runs their tasks on one thread, reads console commands.
package org.bukkit;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.*;
import org.bukkit.plugin.java.JavaPlugin;

public final class Bukkit {

	private static final Bukkit server = new Bukkit();

	private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final CommandSender console = new CommandSender(){
		public void sendMessage( String message ){ System.out.println( message ); }
		public boolean hasPermission( String name ){ return true; }
	};

	public static Bukkit getServer(){ return server; }

	public CommandSender getConsoleSender(){ return console; }

	public Bukkit getScheduler(){ return this; }

	/**
	 * Returns nothing here, while Bukkit's scheduler returns the task id.
	 */
	public void scheduleSyncRepeatingTask( JavaPlugin plugin, Runnable task, long delay, long period ){
		main.scheduleAtFixedRate( task, delay * 50, period * 50, TimeUnit.MILLISECONDS );
	}

	public static void main( String[] args ) throws Exception {
		for( File jar : new File( "plugins" ).listFiles( ( dir, name ) -> name.endsWith( ".jar" ) ) )
			server.load( new URLClassLoader( new URL[]{ jar.toURI().toURL() } ) );
		BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
		for( String line; ( line = in.readLine() ) != null && !line.equals( "stop" ); )
			server.dispatch( server.console, line );
		server.main.shutdown();
	}

	public JavaPlugin load( ClassLoader loader ) throws Exception {
		YamlConfiguration description = read( loader, "plugin.yml" );
		JavaPlugin plugin = (JavaPlugin) loader.loadClass( description.getString( "main" ) ).newInstance();
		plugin.init( new File( "plugins", description.getString( "name" ) ), read( loader, "config.yml" ) );
		for( String name : description.getConfigurationSection( "commands" ).getKeys( false ) )
			commands.put( name, plugin );
		plugin.onEnable();
		return plugin;
	}

	private static YamlConfiguration read( ClassLoader loader, String name ){
		return YamlConfiguration.loadConfiguration( new InputStreamReader( loader.getResourceAsStream( name ) ) );
	}

	/**
	 * onCommand's result is ignored here, while Bukkit sends the command's usage text when it
	 * returns false.
	 */
	public void dispatch( CommandSender sender, String line ){
		String[] args = line.split( " " );
		JavaPlugin plugin = commands.get( args[0] );
		if( plugin == null )
			sender.sendMessage( "Unknown command: " + args[0] );
		else
			plugin.onCommand( sender, new Command( args[0] ), args[0], Arrays.copyOfRange( args, 1, args.length ) );
	}
}
