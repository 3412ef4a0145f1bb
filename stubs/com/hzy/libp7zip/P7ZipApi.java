package com.hzy.libp7zip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for p7zip for Android, a native library that no registry serves. It carries out the
 * extract command "7z x 'archive' '-ofolder' [-aoa]" with commons-compress's 7z reader, folders
 * and files, always overwriting, and returns p7zip's exit code: 0 done, 2 fatal error, 7 a command
 * line it does not take.
 */
public class P7ZipApi {
    public static int executeCommand(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                if (arg == null) arg = new StringBuilder();
            } else if (c == ' ' && !quoted) {
                if (arg != null) args.add(arg.toString());
                arg = null;
            } else {
                if (arg == null) arg = new StringBuilder();
                arg.append(c);
            }
        }
        if (arg != null) args.add(arg.toString());

        String archive = null, folder = ".";
        for (String a : args.subList(Math.min(2, args.size()), args.size())) {
            if (a.startsWith("-o")) folder = a.substring(2);
            else if (!a.startsWith("-")) archive = a;
        }
        if (args.size() < 3 || !args.get(0).equals("7z") || !args.get(1).equals("x") || archive == null) {
            return 7;
        }
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).get()) {
            SevenZArchiveEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = sevenZ.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = sevenZ.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        }
    }
}
