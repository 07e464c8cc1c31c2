/*
 * Locates the external storage mount point in three stages. First it reads /etc/vold.fstab and
 * looks for a commented external sdcard entry. Next it falls back to any dev_mount line whose last
 * path segment contains "ex" or equals sdcard. Finally it runs the mount command and looks for a
 * vfat mount holding a known system file. getExternalStorageDirectory drives this order, and each
 * stage runs only if the stage before it found nothing.
 */
package com.bralevo.lib;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DfEnvironment {

	// This method will return path of the card if path not found will return empty string.
	
	private static String findVfatMountPoint(){
		// The mount scan is attempted only when external storage reports mounted; otherwise the
		// result is empty text.
		String sdcard = Environment.getExternalStorageState();

		DebugUtil.logD("mounted " + sdcard);
		if (Environment.MEDIA_MOUNTED.equals(sdcard) == false){
			return "";
		}
		DebugUtil.logD("get path card mounted");

		String path = "";
		ArrayList<String> paths = new ArrayList<String>();

		try {
			Process p = Runtime.getRuntime().exec("mount");
			InputStream is = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			String parts[];
			// Each line of mount output is split on single spaces. Field 2 must be exactly vfat,
			// and field 1, the mount point, is then collected.
			while ((line = br.readLine()) != null) {
				DebugUtil.logD("mounts "+line);
				if (line.indexOf("vfat") >= 0) {
					parts = line.split(" ");
					if (parts.length > 2) {
						if (parts[2].equals("vfat")) {
							paths.add(parts[1]);
						}
					}
				}
			}
			br.close();
			p.destroy();
		}
		catch (Exception e) {
			
		}

		try {
			// Paths are tried in mount output order, and the first one containing either file
			// wins. If none does, the result stays empty.
			for (String cardPath : paths) {
				
				String tempSysPath = cardPath+"/TEMP_SYS.DFI";
				String mpaySysPath = cardPath+"/MPAYSSD0.SYS";
				
				//if there are either of these files on the card it's mounted
				File tempSys = new File(tempSysPath);
				if (tempSys.exists()) {
					path = cardPath;
					break;
				}
				
				File mpaySys = new File(mpaySysPath);
				if (mpaySys.exists()) {
					path = cardPath;
					break;
				}
			}
		}
		catch (Exception e) {		
		}

		return path;
	}
	
    /**
     * Reads the whole file into a buffer sized from its reported length, looping because one read
     * may return fewer bytes. The result is null if the file is missing or unreadable, or if a
     * read throws.
     */
    private static String readVoldFstab() {
		String vold = "/etc/vold.fstab";
        InputStream infile = null;

        String content = null;
        try {
            File vold_fstab = new File(vold);
            if (vold_fstab.exists() && vold_fstab.canRead()) {
                int length = (int)vold_fstab.length();
                infile = new FileInputStream(vold);

                byte data[] = new byte[length];
                int bytesread = 0, offset = 0;
                int read_attempt_size = length - offset;
                while( offset != length && ( bytesread = infile.read(data, offset, read_attempt_size)) != -1) {
                    offset += bytesread;
                    read_attempt_size = length - offset;
                }

                // A bytesread of -1 means the stream ended before the buffer filled, so the
                // partial data is dropped and null is returned. An empty file gives empty text.
                if (bytesread != -1) {
                    content = new String(data);
                }
            }
            else {
                DebugUtil.logD("Unable to load Vold file " + vold);
            }
        }
        catch (Exception e) {
            DebugUtil.logD(e.getMessage());
        }
        finally {
            try {
                if (infile != null) infile.close();
            }
			catch(Exception e) {
				
			}
        }
        return content;
    }
    
    /**
     * external storage dir
     * @return external storage dir, else "" for failure
     */
    public static String getExternalStorageDirectory() {
        String storagePaths = readVoldFstab();
        String path = null;
        if (storagePaths != null) {
            // Match the external sd card 
            Pattern pattern = Pattern.compile("^#\\s*((?:in|ex)tern(?:a|e)l)\\s*sdcard[^}]*\\}\\s*^\\s*dev_mount\\s*\\S*\\s*(\\S*)", Pattern.MULTILINE);
            // The pattern needs a comment line naming internal or external (also spelled externel)
            // sdcard, then text up to a closing brace, then a dev_mount line whose third field is
            // captured as the mount point.
            Matcher m = pattern.matcher(storagePaths);
            while ( m.find() ){
                String type  = m.group(1);
                DebugUtil.logD(String.format("Type: %s => MountPoint: %s", type, m.group(2)));

                // Only an external entry is taken; internal entries are just logged.
                if (type.compareToIgnoreCase("external") == 0 || type.compareToIgnoreCase("externel") == 0){
                    path = m.group(2);
                    break;
                }
            }

            if (path == null) {
                // Just in case of fallback for external drive
                String backup = null;
                Pattern mount = Pattern.compile("^\\s*dev_mount\\s*\\S*\\s*(\\S*)", Pattern.MULTILINE);
                Matcher ff = mount.matcher(storagePaths);
                while ( ff.find() ){
                    String newPath = ff.group(1);
                    DebugUtil.logD("Brute force search on " + newPath);
                    // Matching uses the lowercased last path segment. For /mnt/extsd that segment
                    // is extsd, which contains ex and is taken at once. An exact sdcard segment is
                    // only kept as a backup, and the last one seen wins.
                    String shortName = newPath.substring(newPath.lastIndexOf('/') + 1, newPath.length()).toLowerCase();
                    if (shortName.indexOf("ex") >= 0){
                        path = newPath;
                        break;
                    }
                    else if (shortName.compareToIgnoreCase("sdcard") == 0){
                        backup = newPath;
                    }
                }
                if (path == null) path = backup;
            }
        }

        //fall back to internal detection
        if (path == null){
            // Reached when vold.fstab is absent or yields no mount point; the result may then be
            // empty text.
            path = findVfatMountPoint();
        }

        return path;
    }
    
}
