/*
 * Every AAR in target/aars/test is visited once, and its name decides the rest: if the same file
 * name is also in target/aars/main, its classes go to target/classes and its resources and
 * manifest package are kept. Otherwise, only its classes go to target/test-classes. The kept res
 * folders and packages then feed a single aapt run, and that run's exit code becomes the exit code
 * of this program.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run at generate-sources: unpacks the classes of each AAR that Maven copied to
 * target/aars (main ones into target/classes, test-only ones into target/test-classes), keeps the
 * main AARs' res folders, and runs aapt once for R and target/resources.ap_.
 * Arguments: the build directory and the folder for the generated R sources.
 */
public class Aars {

	/**
	 * Expects exactly the two paths named in the class comment. With fewer arguments it fails
	 * before touching any file.
	 */
	public static void main(String[] args) throws Exception {
		Path target = Path.of(args[0]);
		Path gen = Path.of(args[1]);
		Path aars = target.resolve("aars");
		// Only file names are compared, so an AAR counts as main only when a file of the same name
		// sits in both folders. Only aars/test is iterated, so an AAR found only in aars/main is
		// never unpacked.
		List<String> main = names(aars.resolve("main"));
		List<String> resDirs = new ArrayList<String>();
		List<String> packages = new ArrayList<String>();

		for (String name : names(aars.resolve("test"))) {
			boolean isMain = main.contains(name);
			Path out = target.resolve(isMain ? "classes" : "test-classes");
			// Each main AAR gets its own folder, for example aars/res/foo.aar, so resources of
			// different AARs never overwrite each other.
			Path res = aars.resolve("res").resolve(name);
			try (ZipFile aar = new ZipFile(aars.resolve("test").resolve(name).toFile())) {
				Enumeration<? extends ZipEntry> entries = aar.entries();
				while (entries.hasMoreElements()) {
					ZipEntry e = entries.nextElement();
					String n = e.getName();
					if (e.isDirectory()) continue;
					// Both the AAR's own classes.jar and any bundled jar under libs/ are unpacked
					// into loose class files.
					if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
						unjar(aar.getInputStream(e), out);
					} else if (isMain && n.startsWith("res/")) {
						// Dropping the first four characters strips "res/", so
						// "res/values/values.xml" lands at aars/res/foo.aar/values/values.xml.
						copy(aar.getInputStream(e), res.resolve(n.substring(4)));
					} else if (isMain && n.equals("AndroidManifest.xml")) {
						Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(aar.getInputStream(e).readAllBytes(), "UTF-8"));
						// Only the first package attribute of each manifest is taken, and a
						// package already listed is skipped, so --extra-packages names each one
						// once.
						if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
					}
				}
			}
			if (Files.isDirectory(res)) resDirs.add(res.toString());
		}

		Files.createDirectories(gen);
		// With several -S folders, aapt lets the earlier one win, so the app's own src/main/res
		// comes first. --auto-add-overlay lets the AAR folders add resources the app does not
		// define.
		List<String> cmd = new ArrayList<String>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-J", gen.toString(), "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
		for (String r : resDirs) {
			cmd.add("-S");
			cmd.add(r);
		}
		// --extra-packages makes aapt also write an R class in each AAR's package, so the unpacked
		// library classes find their own R.
		cmd.addAll(List.of("--extra-packages", String.join(":", packages),
				"-I", "/usr/share/android-framework-res/framework-res.apk",
				"-F", target.resolve("resources.ap_").toString()));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// The build step fails exactly when aapt fails, because its exit code is passed on
		// unchanged.
		System.exit(p.waitFor());
	}

	private static List<String> names(Path dir) throws Exception {
		List<String> names = new ArrayList<String>();
		// listFiles returns null for a missing folder, which gives an empty list, so an absent
		// aars/main or aars/test means no AARs.
		File[] files = dir.toFile().listFiles();
		if (files != null) for (File f : files) if (f.getName().endsWith(".aar")) names.add(f.getName());
		return names;
	}

	private static void unjar(InputStream in, Path out) throws Exception {
		try (ZipInputStream jar = new ZipInputStream(in)) {
			for (ZipEntry e; (e = jar.getNextEntry()) != null;) {
				String n = e.getName();
				// Only class files are kept, and module-info is dropped. copy reads the
				// ZipInputStream only up to the end of the current entry, so the loop can go on to
				// the next one.
				if (!e.isDirectory() && n.endsWith(".class") && !n.endsWith("module-info.class")) copy(jar, out.resolve(n));
			}
		}
	}

	private static void copy(InputStream in, Path to) throws Exception {
		Files.createDirectories(to.getParent());
		// REPLACE_EXISTING lets a re-run overwrite earlier output. When two jars hold the same
		// class, the one unpacked last wins.
		Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
	}
}
