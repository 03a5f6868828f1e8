/*
 * Bukkit plugin that issues one-time codes which, when redeemed with /vip, put the player into a
 * permissions group. /vipcode gen builds a sixteen-digit code and stores it, with its target group
 * and a used flag, in the plugin config under the lowest free numeric ID. /vip scans those IDs,
 * marks a matching unused code as used and has the console run the group command of the loaded
 * permissions plugin. The field permissionsplugin is shared between commands, and gen, help and
 * /vip each write different values into it. Config changes reach disk through saveConfig calls in
 * the commands and on disable.
 */
package de.elvator.vipcode;

import java.security.SecureRandom;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin {
	 
    /**
     * Picks the active permissions plugin at startup. GroupManager is checked first and
     * PermissionsEx second, so when both are loaded PermissionsEx wins and GroupManager is
     * reported as the disabled one.
     */
    public void onEnable() {
    	getDescription();
    	if (Bukkit.getPluginManager().getPlugin("GroupManager") != null) {
    		ppl = "groupmanager";
    		ppol = "permissionsex";
    	}
    	if (Bukkit.getPluginManager().getPlugin("PermissionsEx") != null) {
    		ppl = "permissionsex";
    		ppol = "groupmanager";
                    }
    	if(ppl != null && (ppl == "groupmanager" || ppl == "permissionsex")) {
    		System.out.println(this.vcloadp + "Using Permissions pluigin: " + ppl);
    		System.out.println(vcloadp + "Disabling " + ppol + " drivers...");
    		System.out.println(vcloadp + ppol + " drivers disabled!");
    		System.out.println(vcloadp + "Made by Aldric & Borwen");
    		System.out.println(vcloadp + "-------> ENABLED <-------");
    	} else if(ppl == null || Bukkit.getPluginManager().getPlugin("PermissionsEx") == null || Bukkit.getPluginManager().getPlugin("GroupManager") == null) {
    		System.out.println("ERROR" + vcloadp + " FATAL ERROR DETECTED (Error_1)");
    		System.out.println("ERROR" + vcloadp + " Error_1: permissionsplugin=" + ppl);
    		System.out.println("ERROR" + vcloadp + "No Permissions plugin found!");
    		Bukkit.getPluginManager().disablePlugin(this);
    	}
    	// The .debug key is only written by the commands, so its absence marks a config that has
    	// never been used.
    	if(! getConfig().isSet(".debug")) {
    		System.out.println(vcloadp + "This is the first plugin load!");
    		System.out.println(vcloadp + "For help visit: www.dev.bukkit.org/server-mods/vipcode/ !");
    	}
    }
    
    		/**
    		 * Writes the in-memory config to disk so code entries and used flags changed since the
    		 * last save persist.
    		 */
    		public void onDisable() {
    			System.out.println("[VIP-Code] Saving config file...");
    			saveConfig();
    			System.out.println("[VIP-Code] Saved!");
    			System.out.println("[VIP-Code] Plugin disabled!");
    		}
    		
    		   /**
    		    * Console log prefix.
    		    */
    		   public String vcloadp = "[VIP-Code] ";
    		   PluginDescriptionFile pdf = this.getDescription();
    	       /**
    	        * Key of the active permissions plugin chosen in onEnable; ppol holds the other
    	        * one, named only in log output.
    	        */
    	       public String ppl = null;
    	       public String ppol = null;
    			public String permsex = "PermissionsEx";
    				public String essgm = "GroupManager";
    					/**
    					 * In-game chat prefix; the § sequences are Minecraft color codes.
    					 */
    					public String p = "§7[§cVIP-Code§7] ";
    			public String help = p + "/vipcode <gen|list|help|save|debug>";
    			/**
    			 * Root of the code entries; each code lives at Config.Codes.<ID> with the children
    			 * Code, used and group.
    			 */
    			public String path = "Config.Codes.";
    			/**
    			 * Shared by gen, help and /vip: gen and help store "Pex" or "ess", /vip stores the
    			 * full plugin names, and help stores "none" when nothing is found.
    			 */
    			public String permissionsplugin = "";
    			/**
    			 * Names shown by help as the active (pname) and struck-through (pgname)
    			 * permissions plugin.
    			 */
    			public String pname = "none";
    			public String pgname = "none";
	/**
	 * Handles both /vipcode and /vip, telling them apart by the label used.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String lbl, String[] args) {
 
           if(lbl.equalsIgnoreCase("vipcode")) {
        	   if(args.length > 0) {
        		   // | binds tighter than &&, so this reads as gen AND (vipcode.gen OR vipcode.*);
        		   // the same pattern guards list, save, help and debug.
        		   if(args[0].equalsIgnoreCase("gen") && sender.hasPermission("vipcode.gen") | sender.hasPermission("vipcode.*"))
                    {
                        if(args.length > 1)
                        {
                       	   int c1 = makeRandom(1, 9);
                       	   int c2 = makeRandom(1, 9);
                       	   int c3 = makeRandom(1, 9);
                       	   int c4 = makeRandom(1, 9);
                       	   int c5 = makeRandom(1, 9);
                       	   int c6 = makeRandom(1, 9);
                       	   int c7 = makeRandom(1, 9);
                       	   int c8 = makeRandom(1, 9);
                       	   int c9 = makeRandom(1, 9);
                       	   int c10 = makeRandom(1, 9);
                       	   int c11 = makeRandom(1, 9);
                       	   int c12 = makeRandom(1, 9);
                       	   int c13 = makeRandom(1, 9);
                       	   int c14 = makeRandom(1, 9);
                       	   int c15 = makeRandom(1, 9);
                       	   int c16 = makeRandom(1, 9);
                       	   // Joins the digits into four hyphenated groups of four; for example,
                       	   // digits 3,0,7,1,… start the code as "3071-".
                       	   String code = "" + c1 + c2 + c3 + c4 + "-" + c5 + c6 + c7 + c8 + "-" + c9 + c10 + c11 + c12 + "-" + c13 + c14 + c15 + c16;
                       		int ID = 0;
                       		// Walks IDs upward from 0 until one has no entry. If IDs 0 and 1
                       		// exist, the code lands at ID 2.
                       		while(ID<99999) {
                       				if(getConfig().isSet(path + ID)) {
                       					++ID;
                       				} else {
                       			if(sender.hasPermission("vipcode.gen") | sender.hasPermission("vipcode.*")) {
        		   // Values are added as defaults and then copied into the live config by
        		   // copyDefaults(true), which is what makes saveConfig write them.
        		   getConfig().addDefault(path + ID+ ".Code", code);
        		   getConfig().addDefault(path + ID + ".used", "no");
        		   getConfig().addDefault(path + ID + ".group", args[1]);
        		   // Reads the group back through the config, so the confirmation shows the value
        		   // as it was stored.
        		   String group  = getConfig().get(path + ID + ".group").toString();
        			getConfig().options().copyDefaults(true);
        			saveConfig();
        			 // Forces the scan loop to end once the code has been stored.
        			 ID = 99999;
        			   sender.sendMessage(p +  "Code successfully generated! §c| §aGroup: " + group);
        			   sender.sendMessage(p  + "Code: " + code);
        			   //Check for config & Permissionsplugin
        			   if(!getConfig().isSet(".group")) {
        				   getConfig().addDefault(".group", "vip");
        				   sender.sendMessage(p + "Config generated! /plugins/VIP-Code/config.yml");
        			   }
        			   if(!getConfig().isSet(".debug")) {
        				   getConfig().addDefault(".debug", "false");
        			   }
        			   if(!getConfig().isSet(".MSG_SETGROUP")) {
        				   getConfig().addDefault(".MSG_SETGROUP", "§aCongratulations! Your group has been set!");
        			   }
        			   if(!getConfig().isSet(".MSG_USEDCODE")) {
        				   getConfig().addDefault(".MSG_USECODE", "§aCode successfully used!");
        			   }
        			   if(!getConfig().isSet(".MSG_NOCODE")) {
        				   getConfig().addDefault(".MSG_NOCODE", "§cType: /vip XXXX-XXXX-XXXX-XXXX");
        			   }
        			   if(!getConfig().isSet(".MSG_FALSECODE")) {
        				   getConfig().addDefault(".MSG_FALSECODE", "§cThis Code is false!");
        			   }
        			   if(!getConfig().isSet(".KICKPLAYERONFALSECODE")) {
        				   getConfig().addDefault(".KICKPLAYERONFALSECODE", "true");
        			   }
        			   if(!getConfig().isSet(".MSG_KICKPLAYER")) {
        				   getConfig().addDefault(".MSG_KICKPLAYER", "§cThis Code was false!");
        			   }
        			   saveConfig();
        			   // Reports the detected permissions plugin to the sender, preferring
        			   // PermissionsEx when both are loaded.
        			   if(Bukkit.getServer().getPluginManager().getPlugin(this.permsex) != null) {
        				   permissionsplugin = "Pex";
        				   sender.sendMessage(p + "Using PermissionsEx");
        			   } else if(Bukkit.getServer().getPluginManager().getPlugin(this.essgm) != null) {
        				   permissionsplugin = "ess";
        				   sender.sendMessage(p + "Using Essentials Groupmanager!");
        			   } else if(permissionsplugin.equalsIgnoreCase("")) {
        				   sender.sendMessage(p + "No Permissions plugin found!");
        				   sender.sendMessage(p + "You can use: PermissionsEx, EssentialsGroupmanager");
        			   }
                        }
        				}
                       		}
        				 // Reached only when a group argument was given; without one, execution
        				 // falls through to the usage message below.
        				 return true;
                        }
        				   sender.sendMessage(p +"/vipcode gen §c<groupname>");
        			   } else if(args[0].equalsIgnoreCase("reload") & sender.hasPermission("vipcode.reload")) {
        				   this.reloadConfig();
                   		   sender.sendMessage(p + "§aConfig reloaded!");
                   		   // Saves right after reloading, so the file is rewritten from the
                   		   // freshly loaded contents.
                   		   saveConfig();
        		   } else if(args[0].equalsIgnoreCase("list") && sender.hasPermission("vipcode.list") | sender.hasPermission("vipcode.*")) {
        				int ID = 0;
        				   sender.sendMessage(p  + "Generated Codes:");
        				   // Scans every ID up to 99998 rather than stopping at the first gap, and
        				   // lists only codes whose used flag is "no", as "code | group".
        				   while(ID<99999) {
        					   if(getConfig().isSet(path + ID)){
        				if(getConfig().get(path + ID + ".used").equals("no")){
        				   sender.sendMessage(
        						   "§7" +
        						  getConfig().
        						  get(path + ID + ".Code") +
        						   "§c" +
        						   " | " +
        						   "§a" + 
        						   getConfig(
        				    ).get(path + ID + ".group"));
        				   ++ID;
        				} else {
            				++ID;	
            			} } else {
	        					   ++ID;
	        				   }
        				
        				   }
        				} else if(args[0].equalsIgnoreCase("save") && sender.hasPermission("vipcode.save") | sender.hasPermission("vipcode.*")) {
        					sender.sendMessage(p  + "Saving config file ...");
        					// The value "true" is only added as a default, so an existing .debug
        					// setting is left as it is.
        					if(! getConfig().isSet(".debug")) {
        						getConfig().addDefault(".debug", "true");
        					}
        					saveConfig();
        					sender.sendMessage(p + "Saved!");
        				} else if(args[0].equalsIgnoreCase("help") | args[0].equalsIgnoreCase("info") && sender.hasPermission("vipcode.help") | sender.hasPermission("vipcode.*")) {
        					// Refreshes permissionsplugin to "Pex", "ess" or, when nothing is
        					// loaded and the field is still empty, "none".
        					if(Bukkit.getServer().getPluginManager().getPlugin(this.permsex) != null) {
         				   permissionsplugin = "Pex";
         			   } else if(Bukkit.getServer().getPluginManager().getPlugin(this.essgm) != null) {
         				   permissionsplugin = "ess";
         			   } else if(permissionsplugin.equalsIgnoreCase("")) {
         				   permissionsplugin = "none";
         			   }
        					sender.sendMessage("§7----------§c§n VIP-Code by Aldric §7----------");
        					sender.sendMessage(" ");
        					sender.sendMessage("§7Version: 3.0.3");
        					sender.sendMessage("§cCommands:");
        					sender.sendMessage("§7/vipcode <gen|list|help|save|debug>");
        					sender.sendMessage("§7/vip <code>");
        					// Chooses which name is shown as active and which is struck through
        					// (§m) on the line below.
        					if(permissionsplugin != "Pex") {
       					   pname = "GroupManager";
       					   pgname = "PermissionsEx";
        					} else if(permissionsplugin != "ess") {
      					   pname = "PermissionsEx";
      					   pgname = "GroupManager";
       				   } else {
       					   
       					   pgname = "none";
       				   }
        					sender.sendMessage("§7PermissionsPlugin: §a" + pname + " §7| §c§m" + pgname);
        				} else if(args[0].equalsIgnoreCase("debug") && sender.hasPermission("vipcode.debug") | sender.hasPermission("vipcode.*")) {
        					if(!getConfig().isSet(".debug")) {
     				   getConfig().addDefault(".debug", "true");
     			   }
        					// The flag is stored as the text "true" or "false" and flipped on each
        					// call.
        					if(getConfig().get(".debug").equals("true")) {
        						this.getConfig().set(".debug", "false");
        						saveConfig();
        						sender.sendMessage(p + "Debug mode disabled!");
        					} else {
     						this.getConfig().set(".debug", "true");
     						saveConfig();
     						sender.sendMessage(p + "Plugin is now in debug mode!");
        					}
        				}
        		   
        		    } else {
        		    	
        		    	// Bare /vipcode shows the command overview.
        		    	sender.sendMessage(help);
		   	}
        	   }
		   // Checked independently of the /vipcode branch; only one label can match a given call.
		   if(lbl.equalsIgnoreCase("vip")) {
			   if(args.length > 0) {
				   System.out.println("[VIP-Code] " + sender.getName() + " used /vip");
				   String input = args[0];
				   System.out.println(input);
				   if("true".equals(this.getConfig().get(".debug"))) {
					   System.out.println("[VIP-Code] Checking: " + input);
				   }
				   for(int ID=0; ID<99999; ID++) {
					   // Code values are stored as strings by gen, so the cast holds for entries
					   // it created.
					   String storedCode = (String) getConfig().get(path + ID + ".Code");
					   System.out.println(storedCode);
					   // codes are stored under consecutive IDs, so a missing entry ends the search
					   if (storedCode == null) {
						   break;
					   }
					   if (storedCode.equals(input)) {
						   // Only a code whose used flag is still "no" is redeemed; otherwise the
						   // branch below rejects it.
						   if(getConfig().get(path + ID + ".used").equals("no")) {
							   //check PermissionsPlugin
							   if(Bukkit.getServer().getPluginManager().getPlugin(this.permsex) != null) {
								   // Stores the full plugin names so the comparisons below against
								   // permsex and essgm can match. If neither plugin is loaded, the
								   // field keeps whatever an earlier command left in it.
								   permissionsplugin = permsex;
								   sender.sendMessage(p + "Using PermissionsEx");
							   } else if(Bukkit.getServer().getPluginManager().getPlugin(this.essgm) != null) {
								   permissionsplugin = essgm;
								   sender.sendMessage(p + "Using Essentials Groupmanager!");
							   }
						           sender.sendMessage(p + getConfig().get(".MSG_USECODE"));
						           // Marks the code used before the group change runs; saveConfig
						           // further down makes this stick across restarts.
						           getConfig().set(path + ID + ".used", "yes");
						           /* Perm Gruppenänderung */
							           if(permissionsplugin.equalsIgnoreCase(this.permsex)) {
							   // The console sender runs the command, so the player needs no
							   // permission for it; the result is "pex user <name> group add
							   // <group>".
							   getServer().dispatchCommand(getServer().getConsoleSender(), "pex user " +  sender.getName() + " group add " + getConfig().get(path + ID + ".group"));
							   System.out.println("[VIP-Code] " + sender.getName() + " was moved to the group " + getConfig().get(path + ID + ".group"));
							           } else if(permissionsplugin.equalsIgnoreCase(this.essgm)) {
							        	   // The same change for GroupManager, run as "manuadd
							        	   // <name> <group>".
							        	   getServer().dispatchCommand(getServer().getConsoleSender(), "manuadd " +  sender.getName() + " " + getConfig().get(path + ID + ".group"));
											   System.out.println("[VIP-Code] " + sender.getName() + " was moved to the group " + getConfig().get(path + ID + ".group"));
									           } else if(permissionsplugin.equalsIgnoreCase("none")) {
                                          sender.sendMessage(p + "§cFatal Error: No Permissions plugin found!");
                                          sender.sendMessage(p + "Error Code: var_PermissionsPlugin=" + permissionsplugin);
									           }
							           /* Perm Gruppenänderung End */
						           sender.sendMessage(p + getConfig().get(".MSG_SETGROUP"));
							   saveConfig();
							   // Redemption ends the command here, so the false-code message below
							   // is never sent.
							   ID = 99999;
							   return true;
                               } else {
                                 // The matching code exists but is already used; the player is
                                 // told and not kicked.
                                 System.out.println("[VIP-Code] " + sender.getName() + " used an outdated code!");
                                 sender.sendMessage(p + "§cThe code has already been used!");
                                 ID = 99999; 
                                   return true;
						   }
					   } else {
						   if (this.getConfig().get(".debug").equals("true")) { 
						   System.out.println("Code " + getConfig().get(path + ID + ".Code") + " does not match " + input);
						   }
					   }
				   }
				   // Reached when no stored code matched before the first missing ID.
				   sender.sendMessage(p + getConfig().get(".MSG_FALSECODE"));
				   // Kicks only when the setting is the exact text "true" and the sender is a
				   // player; console senders cannot be kicked.
				   if("true".equals(getConfig().get(".KICKPLAYERONFALSECODE")) && sender instanceof Player) {
					   ((Player) sender).kickPlayer(getConfig().get(".MSG_KICKPLAYER").toString());
				   }
				   
			   } else {
				   // /vip with no argument only shows the expected code format.
				   sender.sendMessage(p + getConfig().get(".MSG_NOCODE"));
		   }
		   }
    	  
        // Returning true tells Bukkit the command was handled, so it does not print the usage text
        // from plugin.yml.
        return true;
}
		/**
		 * Creates a new SecureRandom on each call and returns nextInt(9), a digit from 0 to 8, so
		 * every generated code uses only those digits.
		 */
		public static int makeRandom(int min, int max) {
            SecureRandom rand = new SecureRandom();
            return rand.nextInt(9);
    }
}
