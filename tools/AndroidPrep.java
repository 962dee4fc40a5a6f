// What AGP does before compiling and unit-testing an app, done for Maven with Debian's aapt (Android 10).
// Run by exec-maven-plugin at generate-sources as `java tools/AndroidPrep.java --key=value ...` (JDK 11+ source launch).
//
//  1. AAR classes: every unpacked AAR's classes.jar (and libs/*.jar) is extracted into target/classes
//     (test-only AARs into target/test-classes), so javac, kotlinc and surefire see them.
//  2. Library res: each AAR's res/ is copied and made aapt1-compatible (neutral rewrites only, see fixRes()).
//  3. Manifest merge (minimal): library <application> children and <uses-permission> are added to the app manifest,
//     ${applicationId} is replaced, <uses-sdk> is added if missing.
//  4. aapt package: app res first (highest priority), then the library res in sorted order with --auto-add-overlay;
//     R.java for the app package and, via --extra-packages, for every AAR package that has resources (non-empty R.txt);
//     the linked resources apk is what Robolectric loads.
//     BuildConfig.java (DEBUG, APPLICATION_ID, BUILD_TYPE, VERSION_CODE, VERSION_NAME) is written beside R.java.
//  0. Sources: src/main/java is copied to --src-out less the files that --src-excluded lists (one path a line,
//     relative to --src; # comments), mtimes kept, so that kotlinc and javac compile only what is brought in.
//  5. com/android/tools/test_config.properties for Robolectric (android_merged_manifest, android_resource_apk,
//     android_custom_package are the keys Robolectric 4.18.1's DefaultManifestFactory reads).
//
// Steps 2-5 are skipped when their inputs (names, sizes, mtimes) are unchanged, so R.java keeps its timestamp
// and an unchanged module is not recompiled.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Steps run in a fixed order inside main: sources and class extraction on every run, then a
 * fingerprint check that either stops early or rebuilds the resource outputs from an emptied work
 * folder. All helpers share the parsed arguments in opt, so main must fill it before any of them
 * is called.
 */
public class AndroidPrep {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Filled once by main from the arguments and read by every step; a key given twice keeps its
     * last value, and its whole content is hashed into the fingerprint.
     */
    static Map<String, String> opt = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            // Each argument must look like --key=value; the split is at the first '=', so --x=a=b
            // stores key x with value a=b.
            if (!a.startsWith("--") || i < 0) throw new IllegalArgumentException("bad argument: " + a);
            opt.put(a.substring(2, i), a.substring(i + 1));
        }
        Path work = path("work");
        // Runs before the up-to-date check, so source filtering happens on every build, whatever
        // the stamp says.
        filterSources(path("src"), path("src-excluded"), path("src-out"));
        // Main and test AARs are unpacked into separate subfolders of --aars, each returned in
        // name order.
        List<Path> mainAars = unpackAars(path("aar-list-main"), path("aars").resolve("main"));
        List<Path> testAars = unpackAars(path("aar-list-test"), path("aars").resolve("test"));

        // 1. classes
        int n = 0;
        // Main AAR classes land in --classes and test-only ones in --test-classes; extractJars
        // rewrites only changed files, so this step is also cheap on a rebuild.
        for (Path d : mainAars) n += extractJars(d, path("classes"));
        for (Path d : testAars) n += extractJars(d, path("test-classes"));
        log("extracted " + n + " class files from " + (mainAars.size() + testAars.size()) + " AARs");

        List<Path> all = new ArrayList<>(mainAars);
        all.addAll(testAars);
        Path manifest = path("manifest"), res = path("res"), assets = path("assets");
        Path apk = work.resolve("resources.ap_"), merged = work.resolve("AndroidManifest.xml");
        Path rOut = path("r-out");
        Path testConfig = path("test-config-out").resolve("com/android/tools/test_config.properties");

        // The stamp covers the manifest, res, assets, this tool's own source and every unpacked
        // AAR folder, plus all arguments; sources and extracted classes are not part of it, which
        // is why steps 0 and 1 run above it.
        String fp = fingerprint(Stream.concat(Stream.of(manifest, res, assets, path("tools-self")),
                all.stream()).collect(Collectors.toList()));
        Path stamp = work.resolve("inputs.sha256");
        // Besides a matching stamp, the apk, the Robolectric config and the R output folder must
        // all exist, so deleting any of them forces a full resource rebuild.
        if (Files.exists(stamp) && Files.readString(stamp).equals(fp) && Files.exists(apk)
                && Files.exists(testConfig) && Files.isDirectory(rOut)) {
            log("resources up to date");
            return;
        }
        // Emptying both folders removes copies of library res and R.java files left from AARs that
        // are no longer dependencies; it also deletes the old stamp, so a failed run leaves none
        // behind.
        deleteTree(work);
        deleteTree(rOut);
        Files.createDirectories(work);
        Files.createDirectories(rOut);

        // 2. library res
        List<Path> libRes = new ArrayList<>();
        Set<String> extraPackages = new LinkedHashSet<>();
        for (Path d : all) {
            Path r = d.resolve("res");
            if (Files.isDirectory(r) && hasFiles(r)) {
                // Each copy is named after its AAR folder, which unpackAars keeps unique, so two
                // libraries never share a copy folder.
                Path copy = work.resolve("lib-res").resolve(d.getFileName().toString());
                copyFixed(r, copy);
                libRes.add(copy);
            }
            Path rtxt = d.resolve("R.txt");
            // Only an AAR with a non-empty R.txt gets its package added, and the set drops
            // repeated package names.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) extraPackages.add(manifestPackage(d.resolve("AndroidManifest.xml")));
        }
        String pkg = opt.get("package");
        // in-tree library packages with R classes of their own (the app's resources)
        if (opt.containsKey("extra-r-packages")) extraPackages.addAll(List.of(opt.get("extra-r-packages").split(":")));
        // The app's own R class is generated from the manifest package, so listing it again as an
        // extra package is avoided.
        extraPackages.remove(pkg);

        // 3. manifest
        mergeManifest(manifest, all, merged, pkg);

        // 4. aapt
        List<String> cmd = new ArrayList<>(List.of(opt.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", opt.get("framework-res"), "-J", rOut.toString(), "-F", apk.toString()));
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // Written before aapt runs, one argument per continued line, so the exact command can be
        // read or rerun from a shell after a failure.
        Files.write(work.resolve("aapt-command.txt"), List.of(String.join(" \\\n  ", cmd)));
        // Checked after the command file is written but before launch, so a missing framework file
        // gets the install hint rather than an aapt error.
        if (!Files.isRegularFile(Paths.get(opt.get("framework-res"))))
            throw new RuntimeException(opt.get("framework-res") + " missing: apt-get install aapt android-framework-res");
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new RuntimeException("cannot run " + opt.get("aapt") + ": apt-get install aapt android-framework-res", e);
        }
        // The merged output is read to the end before waitFor, so aapt cannot stall on a full pipe
        // while this process waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(out);
            throw new RuntimeException("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));
        }
        // Reads versionCode and versionName from the merged manifest, so it must come after
        // mergeManifest.
        writeBuildConfig(merged, rOut, pkg);
        log("aapt linked " + (libRes.size() + 1) + " res folders; R for " + pkg + " + " + extraPackages.size() + " library packages");

        // 5. Robolectric build-system API
        Files.createDirectories(testConfig.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", merged.toAbsolutePath().toString());
        props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        props.setProperty("android_custom_package", pkg);
        // android_merged_assets is written only when the assets folder exists.
        if (Files.isDirectory(assets)) props.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
        try (Writer w = Files.newBufferedWriter(testConfig)) {
            // sorted, no date comment: deterministic
            for (String k : new TreeSet<>(props.stringPropertyNames()))
                w.write(k + "=" + props.getProperty(k).replace("\\", "\\\\").replace(":", "\\:") + "\n");
        }
        // Written last, so the stamp exists only when every earlier step finished without
        // throwing.
        Files.writeString(stamp, fp);
    }

    /**
     * Keeps --src-out a mirror of src minus the excluded files: unchanged files are left alone,
     * changed ones copied, and files no longer wanted deleted.
     */
    static void filterSources(Path src, Path excludedList, Path out) throws IOException {
        Set<String> excluded = new HashSet<>();
        if (Files.exists(excludedList))
            for (String l : Files.readAllLines(excludedList)) {
                // Everything from '#' on is dropped, so "com/x/Foo.java # later" becomes
                // "com/x/Foo.java" and a comment-only line is ignored; paths must use forward
                // slashes, like rel below.
                l = l.replaceFirst("#.*", "").trim();
                if (!l.isEmpty()) excluded.add(l);
            }
        Set<Path> keep = new HashSet<>();
        int n = 0;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String rel = src.relativize(f).toString().replace(File.separatorChar, '/');
                if (excluded.contains(rel)) continue;
                Path t = out.resolve(rel);
                keep.add(t);
                n++;
                // A copy with the same size and mtime is taken as current; COPY_ATTRIBUTES keeps
                // the source mtime on each copy, which is what lets the next run match it.
                if (Files.exists(t) && Files.size(t) == Files.size(f)
                        && Files.getLastModifiedTime(t).equals(Files.getLastModifiedTime(f))) continue;
                Files.createDirectories(t.getParent());
                Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // Deletes any file in the output that this run did not keep, such as one newly listed as
        // excluded or removed from src.
        if (Files.isDirectory(out))
            try (Stream<Path> s = Files.walk(out)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) if (!keep.contains(f)) Files.delete(f);
            }
        log(n + " source files brought into the build, " + excluded.size() + " left out (" + excludedList.getFileName() + ")");
    }

    // What AGP generates as BuildConfig (debug build type); versionCode/versionName from the manifest if set.
    static void writeBuildConfig(Path manifest, Path rOut, String pkg) throws Exception {
        Element root = parse(manifest).getDocumentElement();
        String code = root.getAttributeNS(ANDROID_NS, "versionCode"), name = root.getAttributeNS(ANDROID_NS, "versionName");
        // The file goes into the R output folder under the package path, e.g. package a.b gives
        // rOut/a/b/BuildConfig.java.
        Path f = rOut.resolve(pkg.replace('.', '/')).resolve("BuildConfig.java");
        Files.createDirectories(f.getParent());
        // DEBUG is written as a method call, not the literal true, so it is not a compile-time
        // constant that javac would inline into other classes; absent version attributes come back
        // as empty strings and fall back to 1 and 1.0.
        Files.writeString(f, "/** Generated by tools/AndroidPrep.java. */\n"
                + "package " + pkg + ";\n\n"
                + "public final class BuildConfig {\n"
                + "  public static final boolean DEBUG = Boolean.parseBoolean(\"true\");\n"
                + "  public static final String APPLICATION_ID = \"" + pkg + "\";\n"
                + "  public static final String BUILD_TYPE = \"debug\";\n"
                + "  public static final int VERSION_CODE = " + (code.isEmpty() ? "1" : code) + ";\n"
                + "  public static final String VERSION_NAME = \"" + (name.isEmpty() ? "1.0" : name) + "\";\n"
                + "}\n");
    }

    static Path path(String key) {
        // tools-self never fails: it takes --self when given, else the default path; every other
        // key must have been passed.
        if (key.equals("tools-self")) return Paths.get(opt.getOrDefault("self", "tools/AndroidPrep.java"));
        String v = opt.get(key);
        if (v == null) throw new IllegalArgumentException("missing --" + key);
        return Paths.get(v);
    }

    static void log(String s) { System.out.println("[android-prep] " + s); }

    // Unzips each AAR named in a dependency:build-classpath output file into dest/<artifactId-version>/
    // (skipped when already unpacked from the same file); returns the folders sorted by name.
    static List<Path> unpackAars(Path list, Path dest) throws IOException {
        // A missing list file counts as no AARs; entries are split on the platform path separator.
        String text = Files.exists(list) ? Files.readString(list).trim() : "";
        TreeMap<String, Path> byName = new TreeMap<>();
        for (String s : text.isEmpty() ? new String[0] : text.split(Pattern.quote(File.pathSeparator))) {
            Path aar = Paths.get(s.trim());
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            // On a clash of file names the name of the folder three levels above the file is
            // prefixed; in a Maven local repository that is the last segment of the group id.
            if (byName.containsKey(name)) name = aar.getParent().getParent().getParent().getFileName() + "." + name;
            byName.put(name, aar);
        }
        List<Path> dirs = new ArrayList<>();
        for (Map.Entry<String, Path> e : byName.entrySet()) {
            Path dir = dest.resolve(e.getKey()), aar = e.getValue();
            Path marker = dir.resolve(".unpacked-from");
            // The marker records path, size and mtime of the AAR, so a changed or moved archive is
            // unpacked again from an emptied folder.
            String id = aar + " " + Files.size(aar) + " " + Files.getLastModifiedTime(aar).toMillis();
            if (!(Files.exists(marker) && Files.readString(marker).equals(id))) {
                deleteTree(dir);
                try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry ze; (ze = z.getNextEntry()) != null; ) {
                        if (ze.isDirectory()) continue;
                        Path t = dir.resolve(ze.getName()).normalize();
                        // Entries whose normalized path leaves the target folder, such as ones
                        // with "../", abort the unpack.
                        if (!t.startsWith(dir)) throw new IOException("bad entry " + ze.getName() + " in " + aar);
                        Files.createDirectories(t.getParent());
                        Files.copy(z, t);
                        if (ze.getLastModifiedTime() != null) Files.setLastModifiedTime(t, ze.getLastModifiedTime());
                    }
                }
                Files.writeString(marker, id);
            }
            dirs.add(dir);
        }
        return dirs;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    // classes.jar + libs/*.jar -> dest. META-INF/services files are concatenated, other duplicates keep the first copy.
    static int extractJars(Path aar, Path dest) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        Path libs = aar.resolve("libs");
        if (Files.isDirectory(libs))
            try (Stream<Path> s = Files.list(libs)) { s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add); }
        int n = 0;
        for (Path jar : jars) {
            try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String name = e.getName();
                    // Each jar's manifest is skipped, so no jar's manifest ends up in the output
                    // folder.
                    if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF")) continue;
                    Path t = dest.resolve(name).normalize();
                    if (!t.startsWith(dest)) throw new IOException("bad entry " + name + " in " + jar);
                    Files.createDirectories(t.getParent());
                    byte[] b = z.readAllBytes();
                    // A services file already present is appended to unless it already contains
                    // the new text, so providers from every jar stay registered.
                    if (name.startsWith("META-INF/services/") && Files.exists(t)) {
                        String old = Files.readString(t);
                        String add = new String(b, StandardCharsets.UTF_8);
                        if (!old.contains(add)) Files.writeString(t, old + "\n" + add);
                        continue;
                    }
                    // An entry is written only when its bytes differ from the file already there,
                    // so unchanged classes keep their timestamps; among differing duplicates the
                    // jar processed last wins.
                    if (!Files.exists(t) || Files.size(t) != b.length || !Arrays.equals(Files.readAllBytes(t), b)) {
                        Files.write(t, b);
                        if (e.getLastModifiedTime() != null) Files.setLastModifiedTime(t, e.getLastModifiedTime());
                    }
                    if (name.endsWith(".class")) n++;
                }
            }
        }
        return n;
    }

    // aapt1 (Android 10) rejects some constructs that aapt2-era libraries use; these rewrites keep the meaning.
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches an android: attr with a format in either attribute order; the name lands in group 1
     * or group 2 depending on the order.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"|name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\")");

    /**
     * The folder name is matched by prefix, so values-v21 and layout-land get the same rewrites as
     * values and layout.
     */
    static String fixRes(String folder, String xml) {
        if (folder.startsWith("values")) {
            // <id name="x"/> shorthand (lifecycle 2.3+, savedstate 1.1+) -> <item type="id" name="x"/>
            xml = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
            // <attr format=".." name="android:x"/> inside declare-styleable (constraintlayout 2.x): the framework
            // already defines android:x; aapt1 says "already defined" -> drop the format
            xml = ANDROID_ATTR_FORMAT.matcher(xml).replaceAll(m -> "<attr name=\"" + (m.group(1) != null ? m.group(1) : m.group(2)) + "\"");
        } else if (folder.startsWith("layout")) {
            // forward references to ids declared later in the same layout (material 1.4 timepicker): @id -> @+id
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    static void copyFixed(Path src, Path dst) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            Path rel = src.relativize(f);
            Path t = dst.resolve(rel.toString());
            Files.createDirectories(t.getParent());
            // Only XML directly inside a resource type folder, such as values/strings.xml with two
            // name parts, is rewritten; deeper files and non-XML files are copied unchanged.
            if (f.toString().endsWith(".xml") && rel.getNameCount() == 2) {
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                Files.writeString(t, fixRes(rel.getName(0).toString(), xml), StandardCharsets.UTF_8);
            } else {
                Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static Document parse(Path xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the getAttributeNS lookups on the android namespace
        // used throughout.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(xml.toFile());
    }

    static String manifestPackage(Path m) throws Exception {
        // Returns an empty string when the manifest has no package attribute.
        return parse(m).getDocumentElement().getAttribute("package");
    }

    static void mergeManifest(Path appManifest, List<Path> aars, Path out, String pkg) throws Exception {
        Document app = parse(appManifest);
        Element root = app.getDocumentElement();
        // The app's own package attribute wins; --package is only filled in when none is set.
        if (root.getAttribute("package").isEmpty()) root.setAttribute("package", pkg);
        Element appl = first(root, "application");
        if (appl == null) { appl = app.createElement("application"); root.appendChild(appl); }
        if (first(root, "uses-sdk") == null) {
            Element sdk = app.createElement("uses-sdk");
            sdk.setAttributeNS(ANDROID_NS, "android:minSdkVersion", opt.get("min-sdk"));
            sdk.setAttributeNS(ANDROID_NS, "android:targetSdkVersion", opt.get("target-sdk"));
            // uses-sdk is made the first child of the manifest root, using --min-sdk and
            // --target-sdk.
            root.insertBefore(sdk, root.getFirstChild());
        }
        Set<String> have = new HashSet<>();
        // Keys are tag plus android:name, e.g. "activity:.Main"; permissions use "perm:" so they
        // never clash with application children.
        for (Element e : children(appl)) have.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        for (Element e : children(root)) if (e.getTagName().equals("uses-permission")) have.add("perm:" + e.getAttributeNS(ANDROID_NS, "name"));
        for (Path d : aars) {
            Path m = d.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element lroot = parse(m).getDocumentElement();
            for (Element e : children(lroot)) {
                // A permission is added once, the first time its name is seen, and placed before
                // the application element.
                if (e.getTagName().equals("uses-permission") && have.add("perm:" + e.getAttributeNS(ANDROID_NS, "name")))
                    root.insertBefore(app.importNode(e, true), appl);
            }
            Element lappl = first(lroot, "application");
            if (lappl == null) continue;
            NamedNodeMap attrs = lappl.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                // Library android attributes on application are copied only when absent, so the
                // app's values, then earlier libraries' values, take precedence.
                if (ANDROID_NS.equals(a.getNamespaceURI()) && !appl.hasAttributeNS(ANDROID_NS, a.getLocalName()))
                    appl.setAttributeNS(ANDROID_NS, "android:" + a.getLocalName(), a.getValue());
            }
            for (Element e : children(lappl)) {
                // Children without android:name all share a key like "provider:", so only the
                // first of each such tag is added and later ones are merged into it.
                String key = e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name");
                if (have.add(key)) appl.appendChild(app.importNode(e, true));
                else mergeChildren(app, namedChild(appl, key), e); // e.g. Firebase's ComponentDiscoveryService registrars
            }
        }
        // Whitespace-only text is removed first so the transformer's indentation does not stack on
        // the original line breaks.
        stripBlankText(root);
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(app), new StreamResult(sw));
        Files.createDirectories(out.getParent());
        // The placeholder is replaced in the serialized text, so it covers attributes copied from
        // libraries as well as the app's own.
        Files.writeString(out, sw.toString().replace("${applicationId}", pkg), StandardCharsets.UTF_8);
    }

    static Element namedChild(Element parent, String key) {
        for (Element e : children(parent)) if (key.equals(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"))) return e;
        return null;
    }

    // the children (meta-data, intent-filters) of a library element that another library declared already
    static void mergeChildren(Document app, Element target, Element from) {
        if (target == null) return;
        for (Element c : children(from)) {
            String key = c.getTagName() + ":" + c.getAttributeNS(ANDROID_NS, "name");
            // Children without android:name, such as intent-filters, are always appended; named
            // ones only when the target lacks that key.
            if (c.getAttributeNS(ANDROID_NS, "name").isEmpty() || namedChild(target, key) == null) target.appendChild(app.importNode(c, true));
        }
    }

    static void stripBlankText(Node n) {
        for (Node c = n.getFirstChild(); c != null; ) {
            // The next sibling is saved before removal because a removed node no longer links to
            // its former sibling.
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().isBlank()) n.removeChild(c);
            else stripBlankText(c);
            c = next;
        }
    }

    static Element first(Element parent, String tag) {
        for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
        return null;
    }

    static List<Element> children(Element parent) {
        List<Element> l = new ArrayList<>();
        // Only element nodes are kept, so text, comments and processing instructions are skipped.
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
        return l;
    }

    static String fingerprint(List<Path> inputs) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Hashing the sorted arguments makes any change of an argument value, or an added or
        // removed argument, force a rebuild.
        md.update(new TreeMap<>(opt).toString().getBytes(StandardCharsets.UTF_8));
        for (Path in : inputs) {
            // A missing input is hashed by its name, so the fingerprint changes when it later
            // appears.
            if (!Files.exists(in)) { md.update(("missing " + in).getBytes(StandardCharsets.UTF_8)); continue; }
            try (Stream<Path> s = Files.walk(in)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                    md.update((f + " " + Files.size(f) + " " + Files.getLastModifiedTime(f).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order lists children before their parents, so each folder is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
