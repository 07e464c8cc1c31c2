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

/**
 * Returns the path of devices's SD CARD
 * if SD CARD is present returns its path ending in "/" otherwise returns ""
 *
 */
public class CardPath {
	public static String cardPath = "";
	
	/**
	 * Finds the path of the device's SD CARD and returns it
	 * @return if SD CARD is present returns its path ending in "/" otherwise returns ""
	 */
	public static String getCardPath(){
		String path = null;
		
		// location of the vold file
		String voldPaths = "/etc/vold.fstab";
		
		String contents = null;
		// try to read the system's vold.fstab file
		contents = readVoldFstab( voldPaths );
		
		if( contents != null ){
			// we found the file
			// attempt to parse it
			
			// match external sd card lines - ie. external SDCARD
			Pattern pattern = Pattern.compile("^#\\s*((?:in|ex)tern(?:a|e)l)\\s*sdcard[^}]*\\}\\s*^\\s*dev_mount\\s*\\S*\\s*(\\S*)", Pattern.MULTILINE);
			// Group 1 is the internal/external label of the comment line. Group 2 is the mount
			// point of the dev_mount line after the block's closing brace.
			Matcher m = pattern.matcher( contents );
			while( m.find() ){
				String type  = m.group(1);
				DebugUtil.logD( String.format("Type: %s => MountPoint: %s", type, m.group(2) ) );
				// Both spellings the pattern allows are accepted; the first external entry wins
				// and internal ones are passed over.
				if( type.compareToIgnoreCase( "external" ) == 0 || type.compareToIgnoreCase( "externel" ) == 0 ){
					path = m.group(2);
					break;
				}
			}
			
			if( path == null ){
				// attempt a brute force matching of all dev_mount's and assume
				// path with 'ex' in it is the external drive
				String backupPath = null;
				Pattern mountPat = Pattern.compile("^\\s*dev_mount\\s*\\S*\\s*(\\S*)", Pattern.MULTILINE);
				Matcher m2 = mountPat.matcher( contents );
				while( m2.find() ){
					String newPath = m2.group(1);
					DebugUtil.logD("Brute force search on " + newPath);
					// Only the last path segment is tested, so "/mnt/extsd" is taken at once while
					// "/ext/sdcard" only becomes the backup. The last mount named sdcard is the
					// backup kept.
					String shortName = newPath.substring( newPath.lastIndexOf('/') + 1, newPath.length() ).toLowerCase();
					if( shortName.indexOf("ex") >= 0 ){
						path = newPath;
						break;
					}
					else if( shortName.compareToIgnoreCase("sdcard") == 0 ){
						backupPath = newPath;
					}
				}
				
				if( path == null ){
					path = backupPath;
				}
			}
		}
		
		DebugUtil.logD("path " + path);
		
		//fall back to internal detection
		if( path == null ){
			// Reached when vold.fstab is missing or unreadable, or none of its mounts qualify.
			path = findCardMountPoint();
		}
		
		DebugUtil.logD("path " + path);
		// A path that does not exist yields "", so callers get either "" or a path ending in "/".
		File dir = new File(path);
		if (dir.exists()){
			return path+"/";
		}
		
		// return empty string if no path found
		return "";
	}
	
	/**
	 * Looks for a vfat or sdcardfs mount holding TEMP_SYS.DFI or MPAYSSD0.SYS, trying mounts in
	 * output order. Returns "" when storage is not mounted, running mount fails, or no mount holds
	 * either file.
	 */
	private static String findCardMountPoint(){
		
		String sdcard = Environment.getExternalStorageState();
		
		DebugUtil.logD("mounted " + sdcard);
		if (Environment.MEDIA_MOUNTED.equals(sdcard)==false){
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
			while ((line = br.readLine()) != null) {
				DebugUtil.logD("mounts "+line);
				if (line.indexOf("vfat")>=0 || line.indexOf("sdcardfs")>=0) {
					// Mount output lines are read as "device mountpoint fstype ...", so parts[1]
					// is the mount point and parts[2] the filesystem.
					parts = line.split(" ");
					if (parts.length > 2){
						DebugUtil.logD("parts2 "+parts[2]);
						if (parts[2].equals("vfat") || parts[2].equals("sdcardfs")){
							DebugUtil.logD("found");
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
			for (String cardPath : paths) {
				
				DebugUtil.logD("mounts try  " + cardPath);
				String tempSysPath = cardPath+"/TEMP_SYS.DFI";
				String mpaySysPath = cardPath+"/MPAYSSD0.SYS";
				
				//if there are either of these files on the card it's mounted
				File tempSys = new File(tempSysPath);
				if (tempSys.exists()) {
					DebugUtil.logD("found " + tempSysPath);
					path = cardPath;
					break;
				}
				
				File mpaySys = new File(mpaySysPath);
				if (mpaySys.exists()) {
					path = cardPath;
					break;
				}	
			}
		} catch (Exception e) {		
		}
		
		return path;
	}
	
    /**
     * Whole file as text, or null if it is missing, unreadable, ends before its reported length,
     * or a read throws.
     */
    private static String readVoldFstab( String file ) {
        InputStream infile = null;
        String content = null;
        try
        {
            File vold_fstab = new File( file );
            if( vold_fstab.exists() && vold_fstab.canRead() ) {
                int length = (int)vold_fstab.length();
                infile = new FileInputStream( file );

                // allocate an array to read file into
                byte data[] = new byte[ length ];

                // read into array
                int bytesread = 0, offset = 0;
                int read_attempt_size = length - offset;
                // read may return fewer bytes than asked, so keep reading until the reported
                // length is filled or EOF.
                while( offset != length && ( bytesread = infile.read( data, offset, read_attempt_size ) ) != -1 )
                {
                    offset += bytesread;
                    read_attempt_size = length - offset;
                }

                // convert read bytes into a string
                // but make sure we didn't hit EOF before data filled up
                if( bytesread != -1 ){
                    content = new String(data);
                }
            }
            else {
                DebugUtil.logD( "Unable to load Vold file " + file);
            }
        }
        catch( Exception e ) {
            DebugUtil.logD( e.getMessage() );
        }
        finally
        {
            // Close failures are ignored so content already read is still returned.
            try {
                if( infile != null ) 
                    infile.close();
            } 
            catch( Exception e ) {}
        }
        return content;
    }
}
