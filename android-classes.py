# The part of an Android build that Maven lacks: the AARs' classes and an R class for each library go to
# target/classes (ids get unique non-zero values), and aapt packs the manifest for Robolectric.
import glob, itertools, os, re, subprocess, zipfile

ids = iter(range(0x7F000001, 0x7FFFFFFF))
sources = []
for aar in glob.glob("target/aar/*.aar"):
    z = zipfile.ZipFile(aar)
    zipfile.ZipFile(z.open("classes.jar")).extractall("target/classes")
    package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode())[1]
    java = f"package {package};\npublic final class R {{\n"
    lines = [line.split(" ", 3) for line in z.read("R.txt").decode().splitlines()]
    for type_, fields in itertools.groupby(lines, lambda line: line[1]):
        java += f"public static final class {type_} {{\n"
        for kind, _, name, value in fields:
            if kind == "int[]":
                value = re.sub(r"0x0\b", lambda m: hex(next(ids)), value).replace("{", "new int[] {")
            elif type_ != "styleable":
                value = hex(next(ids))
            java += f"public static {kind} {name} = {value};\n"
        java += "}\n"
    sources.append(f"target/r/{package.replace('.', '/')}/R.java")
    os.makedirs(os.path.dirname(sources[-1]), exist_ok=True)
    open(sources[-1], "w").write(java + "}\n")
subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-F", "target/app.apk",
                "-I", "/usr/share/android-framework-res/framework-res.apk"], check=True)
subprocess.run(["javac", "-nowarn", "-d", "target/classes", *sources], check=True)
