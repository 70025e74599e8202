#!/usr/bin/env python3
"""Does what Maven can't do alone for an Android library, before `mvn` runs:

1. installs the build extension (build-ext/) that lets a dependency of type aar sit on a class path;
2. for every Android library (AAR) in the dependency graphs of stubs/ and of the SDK, downloads the
   .aar and writes its classes.jar (with libs/*.jar) as <artifactId>-<version>.jar beside it in the
   local repository, where Maven looks for the jar;
3. installs the stand-ins (stubs/);
4. runs Debian's aapt over src/main/res and the libraries' resources: R for the SDK's package and for
   each library package, and the resource package that Robolectric loads.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MVN = ["mvn", "-B", "-q", "-Dstyle.color=never"] + (["-Dmaven.repo.local=" + os.environ["MAVEN_REPO"]] if os.environ.get("MAVEN_REPO") else [])
DEP = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"


def mvn(*args, cwd=ROOT):
    subprocess.run(MVN + list(args), cwd=cwd, check=True)


def local_repo():
    if os.environ.get("MAVEN_REPO"):
        return os.environ["MAVEN_REPO"]
    out = subprocess.run(["mvn", "-B", "-q", "-Dstyle.color=never", "help:evaluate", "-Dexpression=settings.localRepository", "-DforceStdout"],
                         cwd=os.path.join(ROOT, "build-ext"), capture_output=True, text=True, check=True).stdout
    return re.sub(r"\x1b\[[0-9;]*m", "", out).strip().splitlines()[-1]


def collect(pom):
    out = os.path.join(TARGET, "deps-" + os.path.basename(os.path.dirname(pom)) + ".txt")
    mvn("-f", pom, DEP + ":collect", "-DoutputFile=" + out)
    coords = []
    for line in open(out):
        m = re.match(r"\s+([^:\s]+):([^:]+):([^:]+):(?:[^:]+:)?([^:]+):(compile|runtime|test|provided|system)", line)
        if m:
            coords.append((m.group(1), m.group(2), m.group(4)))
    return coords


def artifact_dir(repo, g, a, v):
    return os.path.join(repo, *g.split("."), a, v)


def packaging(repo, g, a, v):
    pom = os.path.join(artifact_dir(repo, g, a, v), f"{a}-{v}.pom")
    if not os.path.exists(pom):
        return "jar"
    text = open(pom, encoding="utf-8", errors="replace").read()
    m = re.search(r"<packaging>\s*([^<\s]+)\s*</packaging>", text)
    return m.group(1) if m else "jar"


def fetch_aars(repo, coords):
    aars = sorted({c for c in coords if packaging(repo, *c) == "aar"})
    missing = [c for c in aars if not os.path.exists(os.path.join(artifact_dir(repo, *c), f"{c[1]}-{c[2]}.aar"))]
    if missing:
        fetch = os.path.join(TARGET, "aar-fetch")
        os.makedirs(fetch, exist_ok=True)
        deps = "".join(
            f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>"
            "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n"
            for g, a, v in missing)
        with open(os.path.join(fetch, "pom.xml"), "w") as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    "<groupId>local.build</groupId><artifactId>aar-fetch</artifactId><version>1</version>"
                    f"<packaging>pom</packaging><dependencies>{deps}</dependencies></project>")
        mvn("-f", os.path.join(fetch, "pom.xml"), DEP + ":resolve")
    for g, a, v in aars:
        d = artifact_dir(repo, g, a, v)
        aar, jar = os.path.join(d, f"{a}-{v}.aar"), os.path.join(d, f"{a}-{v}.jar")
        if not os.path.exists(jar):
            write_classes_jar(aar, jar)
    return aars


def write_classes_jar(aar, jar):
    """classes.jar of the AAR, with the classes of its libs/*.jar added."""
    tmp = jar + ".tmp"
    seen = set()
    with zipfile.ZipFile(aar) as z, zipfile.ZipFile(tmp, "w", zipfile.ZIP_DEFLATED) as out:
        inner = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in inner:
            path = os.path.join(TARGET, "aar-tmp.jar")
            with open(path, "wb") as f:
                f.write(z.read(name))
            with zipfile.ZipFile(path) as part:
                for entry in part.namelist():
                    if entry not in seen and not entry.endswith("/"):
                        seen.add(entry)
                        out.writestr(entry, part.read(entry))
        if not seen:
            out.writestr("META-INF/EMPTY", "")
    os.replace(tmp, jar)


def unpack_resources(repo, aars):
    """Each AAR's res/ (made readable for Debian's aapt) and its package name."""
    base = os.path.join(TARGET, "aar-res")
    shutil.rmtree(base, ignore_errors=True)
    res_dirs, packages = [], []
    for g, a, v in aars:
        with zipfile.ZipFile(os.path.join(artifact_dir(repo, g, a, v), f"{a}-{v}.aar")) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if package not in packages:
                packages.append(package)
            if not names:
                continue
            out = os.path.join(base, f"{g}_{a}")
            for n in names:
                dest = os.path.join(out, n)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                data = z.read(n)
                if n.endswith(".xml"):
                    data = fix_resource(data.decode("utf-8")).encode("utf-8")
                with open(dest, "wb") as f:
                    f.write(data)
            res_dirs.append(os.path.join(out, "res"))
    return res_dirs, packages


def fix_resource(text):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', "", text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
    return text


def aapt(res_dirs, packages):
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # The package is only read by Robolectric: it carries the test manifest (test_config.properties).
    manifest = os.path.join(TARGET, "test-manifest", "AndroidManifest.xml")
    own = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    extra = [p for p in packages if p != own]
    if extra:
        cmd += ["--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)


def test_manifest():
    """The SDK's manifest plus the activity that Compose's test rule starts (as ui-test-manifest adds)."""
    text = open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml")).read()
    text = text.replace("<application>", '<application>\n        <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />', 1)
    os.makedirs(os.path.join(TARGET, "test-manifest"), exist_ok=True)
    with open(os.path.join(TARGET, "test-manifest", "AndroidManifest.xml"), "w") as f:
        f.write(text)


def main():
    os.makedirs(TARGET, exist_ok=True)
    mvn("-f", os.path.join(ROOT, "build-ext", "pom.xml"), "install")
    repo = local_repo()
    fetch_aars(repo, collect(os.path.join(ROOT, "stubs", "pom.xml")))
    mvn("-f", os.path.join(ROOT, "stubs", "pom.xml"), "install", "-DskipTests")
    aars = fetch_aars(repo, collect(os.path.join(ROOT, "pom.xml")))
    test_manifest()
    aapt(*unpack_resources(repo, aars))


if __name__ == "__main__":
    main()
