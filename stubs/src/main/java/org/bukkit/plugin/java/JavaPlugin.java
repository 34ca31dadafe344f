// Stand-in for Bukkit's JavaPlugin: its config is plugins/NAME/config.yml, with the jar's config.yml as defaults.
package org.bukkit.plugin.java;

import java.io.File;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

	private File file;
	private FileConfiguration config;

	public final void init( File dataFolder, YamlConfiguration defaults ){
		file = new File( dataFolder, "config.yml" );
		config = new FileConfiguration( YamlConfiguration.loadConfiguration( file ) );
		config.yaml.setDefaults( defaults );
	}

	public void onEnable(){}

	public boolean onCommand( CommandSender sender, Command cmd, String commandLabel, String[] args ){ return false; }

	public FileConfiguration getConfig(){ return config; }

	/**
	 * A failed save prints a stack trace here, while Bukkit logs it through the plug-in's logger.
	 */
	public void saveConfig(){
		file.getParentFile().mkdirs();
		try {
			config.yaml.save( file );
		} catch( Exception e ){ e.printStackTrace(); }
	}
}
