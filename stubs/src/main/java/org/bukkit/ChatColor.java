// Stand-in for Bukkit's ChatColor: the plain console shows no colours.
package org.bukkit;

public enum ChatColor {

	RED, DARK_GRAY, GRAY;

	public String toString(){ return ""; }
}
