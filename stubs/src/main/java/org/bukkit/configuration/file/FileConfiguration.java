// Stand-in for Bukkit's FileConfiguration, over yamlconfiguration.
package org.bukkit.configuration.file;

import java.util.List;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;

public class FileConfiguration {

	public final YamlConfiguration yaml;

	public FileConfiguration( YamlConfiguration yaml ){ this.yaml = yaml; }

	public FileConfiguration options(){ return this; }

	/**
	 * Returns nothing here, while Bukkit's copyDefaults returns the options for chaining.
	 */
	public void copyDefaults( boolean value ){ yaml.getOptions().setCopyDefaults( value ); }

	public boolean getBoolean( String path ){ return yaml.getBoolean( path ); }

	public int getInt( String path ){ return yaml.getInt( path ); }

	public String getString( String path ){ return yaml.getString( path ); }

	public List<String> getStringList( String path ){ return yaml.getStringList( path ); }
}
