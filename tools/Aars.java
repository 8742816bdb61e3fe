// Build step (exec-maven-plugin, generate-sources): unpacks the AARs that Maven resolved, puts their
// classes on the class path, links every resource with Debian's aapt against framework-res.apk,
// checks the committed R.java against aapt's ids and writes Robolectric's test_config.properties.
// Usage: java tools/Aars.java <basedir> <target>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    /**
     * Platform resources that aapt links against with -I, so android: attributes and ids resolve;
     * the file must exist at this path on the build host.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        // Each list file holds AAR paths joined by the platform path separator.
        List<String> main = list(target.resolve("aars-main.txt"));
        List<String> test = list(target.resolve("aars-test.txt"));
        // Test AARs that main also uses are dropped here, so each is unpacked once, with main's
        // classes and resources.
        test.removeAll(main);
        Path unpacked = target.resolve("aars");
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // Main AARs add classes to target/classes and contribute their res folders and packages to
        // the link below.
        for (String aar : main) unpack(aar, unpacked, target.resolve("classes"), resDirs, packages);
        // Null lists make unpack return after copying classes, so test-only AARs add no resources
        // or packages.
        for (String aar : test) unpack(aar, unpacked, target.resolve("test-classes"), null, null);

        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // -m writes R.java under -J, --auto-add-overlay lets later -S folders add resources the
        // app's res lacks, and the app's res comes first, which aapt lets win on a clash.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // --extra-packages makes aapt write an R.java for each AAR package too, carrying the same
        // linked ids.
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(),
            "--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        // A nonzero exit from aapt stops the step before any R check or config file is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The committed R.java stays the app's R: each of its ids must be the one aapt gave.
        Path ours = gen.resolve("ma/dawud/connect/R.java");
        // The check runs one way: ids aapt adds beyond the committed file pass, but each committed
        // id must match as hex text ignoring case, so 0x7f0a0001 equals 0x7F0A0001; a name aapt
        // lacks compares against an empty string and fails.
        Map<String, String> linked = ids(Files.readString(ours));
        Map<String, String> committed = ids(Files.readString(base.resolve("src/main/java/ma/dawud/connect/R.java")));
        for (Map.Entry<String, String> e : committed.entrySet()) {
            if (!e.getValue().equalsIgnoreCase(linked.getOrDefault(e.getKey(), "")))
                throw new IllegalStateException("R." + e.getKey() + " is " + e.getValue() + ", aapt gave " + linked.get(e.getKey()));
        }
        // Once checked, the generated app R is removed, so the committed one stays the app's R and
        // only the library R files remain under gen.
        Files.delete(ours);

        // Robolectric looks for com/android/tools/test_config.properties among test resources to
        // find the manifest, resource APK, assets and package.
        Path cfg = target.resolve("generated-test-resources/aapt/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + apk + "\n"
            + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
            + "android_custom_package=ma.dawud.connect\n");
    }

    static List<String> list(Path f) throws IOException {
        String s = Files.readString(f).trim();
        // The list is mutable because main calls removeAll on it; a blank file gives an empty list
        // rather than one blank entry.
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    /** type.name -> id, from "class string {" blocks and "int name = 0x..;" lines. */
    static Map<String, String> ids(String java) {
        Map<String, String> out = new HashMap<>();
        String type = null;
        // Matches run in file order, so each field takes the last class header before it: class
        // string { then int app_name = 0x7f0b0001; gives string.app_name. Decimal ints and int[]
        // arrays don't match.
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);").matcher(java);
        while (m.find()) {
            if (m.group(1) != null) type = m.group(1);
            else out.put(type + "." + m.group(2), m.group(3));
        }
        return out;
    }

    static void unpack(String aar, Path unpacked, Path classes, List<String> resDirs, List<String> packages) throws IOException {
        // The AAR's file name without .aar names its folder under aars.
        String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpacked.resolve(name);
        unzip(Paths.get(aar), dir);
        Files.createDirectories(classes);
        // classes.jar and every jar in libs unzip into one shared classes folder, where a later
        // entry replaces an earlier one at the same path.
        if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
            for (Path j : jars) unzip(j, classes);
        }
        if (resDirs == null) return;
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            // aapt2-only <id name=.../> becomes the <item type="id"> that aapt reads.
            try (var walk = Files.walk(res)) {
                // Only XML files directly inside values* folders are rewritten in place, and only
                // when the text changes: <id name="x"/> becomes <item type="id" name="x"/>.
                for (Path x : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values"))::iterator) {
                    String s = Files.readString(x);
                    String t = s.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
                    if (!t.equals(s)) Files.writeString(x, t);
                }
            }
            // Res folders are collected in AAR order, each becoming one -S for aapt.
            resDirs.add(res.toString());
        }
        Path manifest = dir.resolve("AndroidManifest.xml");
        if (Files.exists(manifest)) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            // The first package= attribute names the AAR's R package; a package already listed is
            // added once.
            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the target folder, such as ../x, is
                // skipped.
                if (!out.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // The copy reads only the current entry, since ZipInputStream ends each read at
                // the entry boundary; an existing file is replaced.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
