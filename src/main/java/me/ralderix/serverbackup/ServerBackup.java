/*
 * Plugin entry point that loads the configuration, hands it to the shared backup task, and starts
 * backups both on a fixed timer and through the backup command.
 */
package me.ralderix.serverbackup;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerBackup extends JavaPlugin{

	private String prefix = ChatColor.RED + "ServerBackup" + ChatColor.DARK_GRAY + " > " + ChatColor.GRAY;

	public void onEnable(){

		getConfig().options().copyDefaults(true);
		saveConfig();

		// This has to come before scheduling, because the first run fires with zero delay and
		// reads the config and prefix.
		BackupTask.getInstance().setup( getConfig(), prefix );
		// "interval" is in minutes; the scheduler counts ticks (20 per second)
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask( this , new Runnable(){
			// Runs on the main thread but only starts the worker thread; with interval 30 it fires
			// every 30*20*60 = 36000 ticks.
			public void run(){
				BackupTask.getInstance().backup();
			}
		} , 0l, getConfig().getInt( "interval" )*20*60  );
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if( cmd.getName().equalsIgnoreCase("backup") ){
			if( !sender.hasPermission( "serverbackup.cmd" ) ){
				sender.sendMessage( prefix + "You don't have permission!" );
				return true;
			}
			BackupTask.getInstance().backup();
			sender.sendMessage( prefix + "Started backup! See the console for more information." );
		}
		// Always true, so the command's usage text is never shown.
		return true;
	}
}
