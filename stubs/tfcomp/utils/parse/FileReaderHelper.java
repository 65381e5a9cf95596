/*
 * Stand-in for the maker's tfcomp library (tfcomp.utils.parse.FileReaderHelper), which no registry serves.
 */
package tfcomp.utils.parse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads text files for the parsers.
 */
public class FileReaderHelper {

    /**
     * @return the file's lines joined by '&amp;', null when it can't be read
     */
    public static String readFileToString(File file) {
        try {
            return String.join("&", Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * @return the file name without its folders, extension included
     */
    public static String getName(String path) {
        return new File(path).getName();
    }
}
