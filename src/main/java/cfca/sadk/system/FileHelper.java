/*
 * Reads a whole file into memory at once.
 */
package cfca.sadk.system;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读取工具类。
 */
public class FileHelper {

    /**
     * 读取整个文件的内容。
     */
    public static byte[] read(String filePath) throws IOException {
        return Files.readAllBytes(Paths.get(filePath));
    }
}
