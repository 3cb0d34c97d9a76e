/*
 * Prepares Android resources and classes for JVM tests in a single run of main, whose steps depend
 * on their order. AARs are unpacked first, so their res folders and R.txt symbols are known. Then
 * aapt links twice: once to learn the resources' real names, and once with ids pinned from R.java.
 * After that, the anim and attr type ids are swapped back in the apk and in R.txt. The linked ids
 * are checked against R.java before any library R class or test config is written, so a mismatch
 * stops the build. The static paths base, target and work are set at the start of main, and every
 * helper resolves against them.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by Maven in generate-sources): puts the AARs' classes on the class path, links
 * src/main/res with the AARs' resources by Debian's aapt so that every resource gets the id that
 * the committed R.java gives it, writes the libraries' R classes and Robolectric's
 * test_config.properties, and makes the key store of the company server's stand-in.
 * Usage: java tools/AndroidResources.java BASEDIR FRAMEWORK_RES_APK
 */
public class AndroidResources {
    /**
     * Set once in main; work is target/android, which is deleted and recreated on each run.
     */
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = base.resolve("target");
        work = target.resolve("android");
        deleteTree(work);
        Files.createDirectories(work);

        List<Path> runtime = aarList("aars-runtime.txt");
        List<Path> test = new ArrayList<>(aarList("aars-test.txt"));
        // An AAR on both lists is unpacked only with the runtime ones, so its classes land only in
        // target/classes.
        test.removeAll(runtime);
        Map<String, Set<String>> libraryPackages = new TreeMap<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : runtime) {
            Path dir = unpackAar(aar, target.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            // Only AARs with an R.txt add symbols. AARs declaring the same package merge into one
            // set, whose LinkedHashSet drops repeated lines, and writeLibraryR later turns each
            // set into one R class.
            if (Files.exists(dir.resolve("R.txt"))) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                libraryPackages.computeIfAbsent(pkg, k -> new LinkedHashSet<>())
                        .addAll(Files.readAllLines(dir.resolve("R.txt")));
            }
        }
        for (Path aar : test) unpackAar(aar, target.resolve("test-classes"));

        // Ids that are used as @+id/x get a definition of their own, since aapt1 wants one.
        Set<String> ids = new TreeSet<>();
        List<Path> allRes = new ArrayList<>(resDirs);
        allRes.add(base.resolve("src/main/res"));
        // Names may hold letters, digits, dots and underscores; the TreeSet keeps each id once,
        // however many files use it.
        Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path res : allRes) {
            for (Path xml : files(res, ".xml")) {
                Matcher m = plusId.matcher(Files.readString(xml));
                while (m.find()) ids.add(m.group(1));
            }
        }
        Path gen = work.resolve("res-gen");
        Files.createDirectories(gen.resolve("values"));
        Files.writeString(gen.resolve("values/ids.xml"), "<resources>\n"
                + ids.stream().map(id -> "<item type=\"id\" name=\"" + id + "\"/>\n").collect(Collectors.joining())
                + "</resources>\n");

        // First pass: which of R.java's entries the resources define, under their real names.
        Map<String, Map<String, Integer>> rJava = readRJava(base.resolve("src/main/java/com/dorrevik/calling/R.java"));
        // Both passes write this same apk, and the second overwrites the first, so the dump below
        // has to run between them.
        Path apk = work.resolve("resources.ap_");
        link(frameworkRes, gen, resDirs, apk);
        Map<String, String> realNames = new HashMap<>();
        // Group 1 is the type and group 2 the name as aapt stores it. R.java fields use
        // underscores where names have dots, so the key is built the same way: style/Theme.App is
        // found as style/Theme_App and maps back to Theme.App.
        Pattern spec = Pattern.compile("spec resource 0x7f[0-9a-f]{6} [^:]+:([a-z]+)/([^:]+):");
        for (String line : run(List.of("aapt", "dump", "resources", apk.toString())).split("\n")) {
            Matcher m = spec.matcher(line.trim());
            if (m.find()) realNames.put(m.group(1) + "/" + m.group(2).replace('.', '_'), m.group(2));
        }
        StringBuilder pub = new StringBuilder("<resources>\n");
        rJava.forEach((type, fields) -> fields.forEach((name, id) -> {
            String real = realNames.get(type + "/" + name);
            // R.java entries that the linked resources don't define get no public line.
            if (real == null) return;
            // aapt1 wants attr as the first type: anim is linked as type 2 and swapped below.
            int linkedId = swapAnimAttr(id);
            pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, real, linkedId));
        }));
        Files.writeString(gen.resolve("values/public.xml"), pub.append("</resources>\n").toString());

        // Second pass, with the ids pinned; then anim becomes type 1 and attr type 2.
        link(frameworkRes, gen, resDirs, apk);
        swapTypesInApk(apk);
        Path rTxt = work.resolve("R.txt");
        // R.txt from the second pass still carries the pinned ids, so this rewrite trades the type
        // digit to match the swapped apk; for example 0x7f010004 becomes 0x7f020004 and 0x7f020007
        // becomes 0x7f010007.
        Matcher m = Pattern.compile("0x7f0([12])([0-9a-f]{4})").matcher(Files.readString(rTxt));
        Files.writeString(rTxt, m.replaceAll(r -> "0x7f0" + (r.group(1).equals("1") ? "2" : "1") + r.group(2)));

        Map<String, String> linked = new HashMap<>();
        // Each R.txt line is "javaType type name value". The key is "type name" and the value is
        // kept as text, which for int[] entries is the whole brace list.
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            linked.put(p[1] + " " + p[2], p[3]);
        }
        List<String> wrong = new ArrayList<>();
        rJava.forEach((type, fields) -> fields.forEach((name, id) -> {
            String value = linked.get(type + " " + name);
            // Only entries present in both are compared. Because this runs after the swap,
            // R.java's ids must match the final apk, not the pinned values written to public.xml.
            if (value != null && Integer.decode(value) != id.intValue()) wrong.add(type + "/" + name + " is " + value);
        }));
        if (!wrong.isEmpty()) throw new IllegalStateException("ids differ from R.java: " + wrong);

        Path rSources = target.resolve("generated-sources/r");
        deleteTree(rSources);
        for (Map.Entry<String, Set<String>> lib : libraryPackages.entrySet()) {
            // The app's own package is skipped. Every other library gets an R class whose values
            // are the ids linked into this apk.
            if (!lib.getKey().equals("com.dorrevik.calling")) writeLibraryR(lib.getKey(), lib.getValue(), linked, rSources);
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The apk named here is the one after the type swap, so it carries the same ids as R.java.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.dorrevik.calling\n");

        Path keyStore = target.resolve("stub-keystore.p12");
        if (!Files.exists(keyStore)) {
            run(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit"));
        }
    }

    /**
     * Reads a list the build wrote into target, entries separated by the platform's path
     * separator; a blank file gives no AARs.
     */
    static List<Path> aarList(String name) throws IOException {
        String text = Files.readString(target.resolve(name)).trim();
        if (text.isEmpty()) return List.of();
        return Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    /** Unpacks an AAR under target/android/aar, and its jars' classes into classesDir. */
    static Path unpackAar(Path aar, Path classesDir) throws IOException {
        Path dir = work.resolve("aar").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // On a ZipInputStream, readAllBytes reads only the current entry.
                byte[] data = zip.readAllBytes();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unpackJar(data, classesDir);
                } else if (name.startsWith("res/values") && name.endsWith(".xml")) {
                    // Values files are rewritten for aapt1: <id name="x"/> becomes an item of type
                    // id, and a format attribute is dropped from attr declarations in the android
                    // namespace, whether it comes after or before the name.
                    String xml = new String(data, StandardCharsets.UTF_8)
                            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                    write(dir.resolve(name), xml.getBytes(StandardCharsets.UTF_8));
                } else {
                    write(dir.resolve(name), data);
                }
            }
        }
        return dir;
    }

    static void unpackJar(byte[] jar, Path classesDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entries under META-INF are not copied; everything else overwrites any file of
                // the same path already in classesDir.
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) {
                    write(classesDir.resolve(e.getName()), zip.readAllBytes());
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package attribute in the manifest text; a manifest without one stops the
        // build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /**
     * Resource folders go to aapt in this order: the generated folder with ids.xml and public.xml,
     * then src/main/res, then each AAR's res. -F writes the linked apk, --output-text-symbols
     * writes R.txt into work, where main reads it, and -f lets each pass overwrite the last.
     */
    static void link(String frameworkRes, Path gen, List<Path> resDirs, Path apk) throws Exception {
        Path javaOut = work.resolve("gen");
        Files.createDirectories(javaOut);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", gen.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.addAll(List.of("-F", apk.toString(), "-J", javaOut.toString(), "--output-text-symbols", work.toString()));
        run(cmd);
    }

    static String run(List<String> cmd) throws Exception {
        // stderr is merged into stdout and read to the end before waitFor, so a tool with much
        // output cannot stall on a full pipe; a nonzero exit throws with that output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed:\n" + out);
        return out;
    }

    /**
     * Only lines like "public static final class X" and "public static int y = 123;" are read, so
     * ids must be decimal. Each field is filed under the nearest class line above it; an attr
     * class followed by "public static int foo = 2130771968;" gives attr, foo, 2130771968.
     */
    static Map<String, Map<String, Integer>> readRJava(Path rJava) throws IOException {
        Map<String, Map<String, Integer>> types = new LinkedHashMap<>();
        Map<String, Integer> current = null;
        Pattern cls = Pattern.compile("public static final class (\\w+)");
        Pattern field = Pattern.compile("public static int (\\w+) = (\\d+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) types.put(c.group(1), current = new LinkedHashMap<>());
            else if (f.find()) current.put(f.group(1), Integer.parseInt(f.group(2)));
        }
        return types;
    }

    /**
     * Trades type 0x01 and 0x02 within package 0x7f and keeps the low 16 bits, e.g. 0x7f010005
     * becomes 0x7f020005 and 0x7f020003 becomes 0x7f010003; any other id, such as 0x7f030001, is
     * returned unchanged.
     */
    static int swapAnimAttr(int id) {
        int type = id >>> 16;
        if (type == 0x7f01) return (id & 0xffff) | 0x7f020000;
        if (type == 0x7f02) return (id & 0xffff) | 0x7f010000;
        return id;
    }

    /** Swaps resource types 1 and 2 in resources.arsc and in every compiled XML file of the apk. */
    static void swapTypesInApk(Path apk) throws IOException {
        // Rewritten entries go to a sibling file that then replaces the apk. STORED entries need
        // their size and CRC set before putNextEntry, while ZipOutputStream computes them for
        // deflated ones.
        Path swapped = apk.resolveSibling("swapped.ap_");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(swapped))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) swapTable(b);
                else if (data.length > 8 && b.getShort(0) == 0x0003) swapXml(b);
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(swapped, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static void swapTable(ByteBuffer b) {
        // Walks the top-level chunks, starting after the header whose size is the short at offset
        // 2. Each chunk's total size is the int at offset 4, and only chunks of type 0x0200 are
        // rewritten.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) swapPackage(b, pos, size);
            pos += size;
        }
    }

    static void swapPackage(ByteBuffer b, int start, int size) {
        // The type names pool: its first two strings are "attr" and "anim"; their order is swapped.
        int typeStrings = start + b.getInt(start + 8 + 4 + 256);
        // The string offset table follows the pool header, so exchanging its first two ints swaps
        // the first two names without moving any string data.
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4));
        b.putInt(offsets + 4, first);
        // Child chunks begin after the package header, whose size is the short at offset 2.
        int pos = start + (b.getShort(start + 2) & 0xffff);
        while (pos < start + size) {
            int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, chunkSize = b.getInt(pos + 4);
            if (type == 0x0202 || type == 0x0201) {
                // In chunks of type 0x0202 and 0x0201 the byte at offset 8 is the type id; 3 - id
                // turns 1 into 2 and 2 into 1.
                int id = b.get(pos + 8) & 0xff;
                if (id == 1 || id == 2) b.put(pos + 8, (byte) (3 - id));
            }
            if (type == 0x0201) {
                // Offset 12 holds the entry count and offset 16 the start of entry data. The
                // per-entry offset table follows the header, and an offset of -1 means the entry
                // is absent.
                int count = b.getInt(pos + 12), entriesStart = b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int offset = b.getInt(pos + headerSize + 4 * i);
                    if (offset == -1) continue;
                    int entry = pos + entriesStart + offset;
                    int entrySize = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
                    // With flag bit 1 clear, a single value follows the entry header. With it set,
                    // the entry holds a parent id at +8 and a count at +12, followed by that many
                    // 12-byte items, each an id and then a value; all of these are swapped.
                    if ((flags & 1) == 0) {
                        swapValue(b, entry + entrySize);
                    } else {
                        b.putInt(entry + 8, swapAnimAttr(b.getInt(entry + 8)));
                        int maps = b.getInt(entry + 12);
                        for (int j = 0; j < maps; j++) {
                            int map = entry + entrySize + 12 * j;
                            b.putInt(map, swapAnimAttr(b.getInt(map)));
                            swapValue(b, map + 4);
                        }
                    }
                }
            }
            pos += chunkSize;
        }
    }

    /** A Res_value at pos: references and attribute references (also dynamic ones) are swapped. */
    static void swapValue(ByteBuffer b, int pos) {
        // The type byte is at offset 3 and the data at offset 4. Only the four listed types are
        // changed; any other type's data is left as it is.
        int dataType = b.get(pos + 3) & 0xff;
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) {
            b.putInt(pos + 4, swapAnimAttr(b.getInt(pos + 4)));
        }
    }

    static void swapXml(ByteBuffer b) {
        // Same chunk walk as swapTable but over a compiled XML file. A chunk of type 0x0180 is a
        // run of 32-bit ids after its header, and each id is swapped.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {
                for (int i = pos + headerSize; i < pos + size; i += 4) b.putInt(i, swapAnimAttr(b.getInt(i)));
            } else if (type == 0x0102) {
                // For 0x0102, the attribute start, size and count are shorts at +8, +10 and +12
                // after the header, and each attribute's value sits 12 bytes into it; for 0x0104,
                // one value sits 4 bytes after the header.
                int ext = pos + headerSize;
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) swapValue(b, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) {
                swapValue(b, pos + headerSize + 4);
            }
            pos += size;
        }
    }

    /**
     * Builds an R class for pkg from the library's symbols that also appear in the app's linked
     * R.txt, using the linked values. A type and name seen twice is written once, lines with fewer
     * than four parts are skipped, and int[] entries keep their brace-list value. Nothing is
     * written when no symbol matched.
     */
    static void writeLibraryR(String pkg, Set<String> symbols, Map<String, String> linked, Path root) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        Set<String> written = new HashSet<>();
        for (String line : symbols) {
            String[] p = line.split(" ", 4);
            if (p.length < 4 || !written.add(p[1] + " " + p[2])) continue;
            String value = linked.get(p[1] + " " + p[2]);
            if (value == null) continue;
            String javaType = p[0].equals("int[]") ? "int[]" : "int";
            classes.computeIfAbsent(p[1], k -> new StringBuilder()).append("        public static ").append(javaType)
                    .append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        if (classes.isEmpty()) return;
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        classes.forEach((type, fields) -> src.append("    public static final class ").append(type).append(" {\n")
                .append(fields).append("    }\n"));
        write(root.resolve(pkg.replace('.', '/')).resolve("R.java"), src.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Walks the whole tree under dir and keeps paths ending in suffix; a missing directory gives
     * an empty list.
     */
    static List<Path> files(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList());
        }
    }

    /**
     * Parent folders are created first, and an existing file is overwritten.
     */
    static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /**
     * Reverse sorted order puts each path's children before it, so every folder is already empty
     * when it is deleted; a missing folder is left alone.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
