/*
 * Prints the Windows special-folder paths and free space on drive C, then makes a desktop shortcut
 * and a file association from the command-line arguments and prints the resolved open command.
 * Folder paths and free space come back through caller-allocated arrays rather than return values.
 */
import SolleNix.Custom.win.WinUtils;

/** The README's example. */
public class Example {
    public static void main(String[] args) {
        String[] menu = new String[2], desktop = new String[1];
        long[] mbs = new long[1];
        WinUtils.getStartMenuProgramsPath(menu);
        WinUtils.getDesktopPath(desktop);
        WinUtils.getDiskFreeSpace("C", mbs);
        System.out.println(String.join("\n", menu[0], menu[1], desktop[0], WinUtils.getProgramFilesPath(), WinUtils.getWindowsPath(),
                WinUtils.getWindowsSystemPath(), mbs[0] + " MB free on C"));
        // Needs at least three arguments: args[0] is both the shortcut name and its description,
        // args[1] the target program, args[2] the file extension.
        WinUtils.createShortcut(desktop[0] + "/" + args[0] + ".lnk", args[1], null, null, 1, args[0]);
        WinUtils.createFileAssociation(args[2], null, null, new String[] { "open" }, "open", 0, args[0], null, args[1] + " \"%1\"",
                new boolean[1], true, true);
        System.out.println(WinUtils.substituteWinArgs(WinUtils.getFileAssociation(args[2], "open"), "a" + args[2], null));
    }
}
