# Puts the classes of the androidx AARs in target/aar on the class path (target/classes) with an R class for
# each library, the part of an Android build that Maven lacks. Ids get unique non-zero values; framework ids
# and styleable indexes stay as R.txt gives them.
import glob, os, re, subprocess, zipfile

ids = iter(range(0x7F000001, 0x7FFFFFFF))
sources = []
for aar in glob.glob("target/aar/*.aar"):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "classes.jar" in names:
            z.extract("classes.jar", "target")
            zipfile.ZipFile("target/classes.jar").extractall("target/classes")
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        types = {}
        for line in (z.read("R.txt").decode().splitlines() if "R.txt" in names else []):
            kind, type_, name, value = line.split(" ", 3)
            if kind == "int[]":
                value = re.sub(r"0x0\b", lambda m: hex(next(ids)), value).replace("{", "new int[] {")
            elif type_ != "styleable":
                value = hex(next(ids))
            types.setdefault(type_, []).append(f"public static {kind} {name} = {value};")
    source = f"target/r/{package.replace('.', '/')}/R.java"
    os.makedirs(os.path.dirname(source), exist_ok=True)
    with open(source, "w") as out:
        out.write(f"package {package};\npublic final class R {{\n")
        for type_, fields in types.items():
            out.write(f"public static final class {type_} {{\n" + "\n".join(fields) + "\n}\n")
        out.write("}\n")
    sources.append(source)
subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-F", "target/app.apk",
                "-I", "/usr/share/android-framework-res/framework-res.apk"], check=True)
subprocess.run(["javac", "-nowarn", "-d", "target/classes", *sources], check=True)
