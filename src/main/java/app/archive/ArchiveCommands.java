package app.archive;

/**
 * p7zip command lines for P7ZipApi.executeCommand.
 */
public class ArchiveCommands {
    /**
     * Unpacks the archive at from into the folder to, with its paths, overwriting what is there.
     */
    public static String extract(String from, String to) {
        return String.format("7z x '%s' '-o%s' -aoa", from, to);
    }
}
