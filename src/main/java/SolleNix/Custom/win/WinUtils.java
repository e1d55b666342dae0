package SolleNix.Custom.win;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The <code>WinUtils</code> class provides several Windows specific utilities
 * in Java.
 */
public class WinUtils {
    private static List<File> doefiles = new ArrayList<File>();
    private static boolean marked = false;

    static {
        try {
            // If the library cannot be loaded the class still loads, and each native method throws
            // UnsatisfiedLinkError when called.
            System.loadLibrary("WinUtils");
        } catch (Throwable ignored) {

        }
    }

    /**
     * Creates a shortcut at <code>linkPath</code> pointing to
     * <code>targetPath</code>.
     * 
     * @param linkPath
     *            the path to the target shortcut.
     * @param targetPath
     *            the path the shortcut will point to.
     * @param arguments
     *            the <i>command line arguments</i> the shortcut will use when
     *            invoking target.
     * @param workingDirectory
     *            the shortcut's working directory.
     * @param showCommand
     *            flags that control the target application's initial window
     *            state.
     * @param description
     *            the shortcut's comment (description)
     */
    public static native void createShortcut(String linkPath, String targetPath, String arguments, String workingDirectory, int showCommand,
            String description);

    /**
     * Stores the file system path to the Start Menu Programs directory in the
     * given array.
     * 
     * @see #getDesktopPath(String[])
     */
    public static native void getStartMenuProgramsPath(String[] sps);

    /**
     * Stores the file system path to the Desktop directory in the given array.
     * 
     * @see #getStartMenuProgramsPath(String[])
     */
    public static native void getDesktopPath(String[] dps);

    /**
     * Provides the file system path to the Program Files directory.
     * 
     * @return install path to Program Files.
     */
    public static native String getProgramFilesPath();

    /**
     * Provides the file system path to the Windows directory.
     * 
     * @return windows directory path.
     */
    public static native String getWindowsPath();

    /**
     * Provides the file system path to the Windows' "System" directory.
     * 
     * @return windows' System directory path.
     */
    public static native String getWindowsSystemPath();

    /**
     * Stores the free space available on the given drives in <code>sMbs</code>.
     */
    public static native void getDiskFreeSpace(String driveLetters, long[] sMbs);

    /**
     * Returns the command specified for taking <code>action</code> for files with 
     * <code>extension</code> on this machine.
     */
    public static native String getFileAssociation(String extension, String action);

    /**
     * Creates file-handler associations on this machine.
     */
    public static native void createFileAssociation( //
            String extensionName, String extensionDescription, String extensionIconPath, //
            String[] actions, String defaultAction, int iconIndex, //
            String extensionCommandCategory, String mimeType, //
            String openCommand, boolean[] ddeOks, boolean overwrite, boolean overwriteIfSame);

    /**
     * Removes file-handler associations of a file extension.
     */
    public static native void removeFileAssociation(String extensionName, String[] actions, String command, boolean wholeExtension, boolean doDelete);

    /**
     * Registers an <i>uninstall</i> entry for this program in Windows' 
     * <b>Add/Remove Programs</b> menu.
     * 
     * @see #removeUninstallEntry(String, boolean)
     */
    public static native void addUninstallEntry(String appDir, String appName, String uninstallCommand, boolean systemWide, boolean noModify,
            boolean noRepair);

    /**
     * Removes an <i>uninstall</i> entry for this program from Windows' 
     * <b>Add/Remove Programs</b> menu.
     * 
     * @see #addUninstallEntry(String, String, String, boolean, boolean, boolean)
     */
    public static native void removeUninstallEntry(String execPath, boolean systemWide);

    public static native void createStartupItem(String itemName, String appPath, boolean systemWide, //
            boolean closeOthers, boolean onLoginOnly);

    public static native void removeStartupItem(String itemName, boolean closeOthers, boolean onLoginOnly);
    
    private static native boolean deleteOnExit(String batchFile);

    public static native boolean deleteOnRestart(String file);

    public static native boolean moveOnRestart(String file, String dest);

    /**
     * Requests the specified file/directory be deleted when the currently executing
     * process exits.
     * 
     * @see File#deleteOnExit()
     */
    public static void deleteOnExit(File fn) {
        doefiles.add(fn);
        createShutdownHook();
    }

    /**
     * Requests the specified files/directories be deleted when the currently executing
     * process exits.
     * 
     * @see File#deleteOnExit()
     */
    public static void deleteOnExit(File[] fn) {
        doefiles.addAll(Arrays.asList(fn));
        createShutdownHook();
    }

    // On exit, writes a self-deleting batch script that removes the queued files,
    // then the directories and their empty parents, and hands it to the native side.
    private static void createShutdownHook() {
        // Only one hook is ever registered; later calls just add to doefiles, which the hook reads
        // at exit, so files queued after the first call are still included.
        if (marked)
            return;
        Thread t = new Thread() {
            public void run() {
                PrintWriter pw = null;
                List<File> dirs = new ArrayList<File>();
                try {
                    File batch = File.createTempFile("delself", ".bat");
                    pw = new PrintWriter(new FileWriter(batch));
                    pw.println(":Repeat");
                    for (File file : doefiles) {
                        // Checked at exit: a path that does not exist then is written as a file
                        // deletion.
                        if (file.isDirectory())
                            dirs.add(file);
                        else {
                            pw.println("del \"" + file.getCanonicalPath() + "\"");
                            // Jumping back to the top retries every deletion until this file is
                            // gone, for example while the exiting process still holds it open.
                            pw.println("if exist \"" + file.getCanonicalPath() + "\" goto Repeat");
                        }
                    }
                    // Reverse path order puts a child such as C:\a\b before its parent C:\a, so
                    // inner directories are removed first.
                    Collections.sort(dirs, Collections.reverseOrder());
                    // rd without /s only removes empty directories, so walking up the parents
                    // removes those left empty and leaves the others in place.
                    for (File file : dirs)
                        for (File dir = file; dir != null && dir.exists(); dir = dir.getParentFile())
                            pw.println("rd /q \"" + dir.getCanonicalPath() + "\"");
                    // The script deletes itself as its last step.
                    pw.println("del %0");
                    // Closed before it is handed over, so the whole script is on disk when it
                    // runs.
                    pw.close();
                    // The argument is a command-line tail: /c followed by the quoted script path.
                    WinUtils.deleteOnExit("/c \"" + batch.getPath() + "\"");
                } catch (Throwable goAway) {
                } finally {
                    try {
                        pw.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(t);
        marked = true;
    }

    public static String substituteWinArgs(String exec, String args, String remainder) {
        // Arguments containing a space are quoted unless they already start or end with a quote,
        // e.g. a b becomes "a b".
        if (args.indexOf(" ") != -1 && !args.startsWith("\"") && !args.endsWith("\""))
            args = "\"" + args + "\"";
        StringBuffer sb = new StringBuffer(exec);
        // The quoted placeholder is tried first, so "%1" is replaced including its quotes and args
        // is not quoted twice.
        int start = exec.indexOf("\"%1\"");
        int extra = 4;
        if (start == -1) {
            start = exec.indexOf("%1");
            extra = 2;
        }
        if (start != -1)
            sb.replace(start, start + extra, args);
        exec = sb.toString();
        int start2 = exec.indexOf("\"%*\"");
        int extra2 = 4;
        if (start2 == -1) {
            start2 = exec.indexOf("%*");
            extra2 = 2;
        }
        // %* takes the arguments only when there was no %1; otherwise it is removed so they appear
        // once.
        if (start2 != -1) {
            if (start == -1)
                sb.replace(start2, start2 + extra2, args);
            else
                sb.replace(start2, start2 + extra2, "");
        }
        // With no placeholder the arguments are appended, e.g. app.exe with x gives app.exe x.
        if (start == -1 && start2 == -1)
            sb.append(" " + args);
        // A null or empty remainder adds nothing; otherwise it follows after one space.
        if (remainder == null || remainder.length() == 0)
            return sb.toString();
        else
            return sb.toString() + " " + remainder;
    }

}
