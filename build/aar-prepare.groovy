// Runs in generate-sources through gmavenplus-plugin (binds `project` and `log`).
// 1. unpack every resolved AAR (direct and transitive, any scope) into target/aars/<g>-<a>-<v>/
// 2. put each AAR's classes.jar and libs/*.jar on the compile and test class path
//    (added as system-scope dependencies, then Maven is made to resolve again before compile)
// 3. aapt: own res + the AARs' res -> R.java for the own package and every AAR package, and target/resources.ap_
// 4. write com/android/tools/test_config.properties for Robolectric into target/test-classes
import java.util.zip.ZipFile
import org.apache.maven.model.Dependency

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def ownRes = new File(project.basedir, 'src/main/res')
def frameworkRes = project.properties['aapt.framework'] ?: '/usr/share/android-framework-res/framework-res.apk'
def aaptExe = project.properties['aapt.exe'] ?: 'aapt'
def pkgOf = { File m -> def x = (m.text =~ /package\s*=\s*"([^"]+)"/); x.find() ? x.group(1) : null }
def ownPkg = pkgOf(manifest)

def aars = project.artifacts.findAll { it.type == 'aar' }
def resDirs = []
def packages = [] as LinkedHashSet
def jars = []
aars.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def f = new File(dir, e.name)
                if (!f.canonicalPath.startsWith(dir.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
                if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.withOutputStream { os -> os << z.getInputStream(e) } }
            }
        }
        stamp.text = a.toString()
    }
    def cj = new File(dir, 'classes.jar')
    if (cj.exists()) jars << [a, cj]
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { jars << [a, it] }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def p = pkgOf(new File(dir, 'AndroidManifest.xml'))
    if (p && p != ownPkg) packages << p
}

jars.eachWithIndex { pair, i ->
    def (a, jar) = pair
    project.dependencies << new Dependency(groupId: "aar.${a.groupId}", artifactId: "${a.artifactId}-${i}",
            version: a.version, type: 'jar', scope: 'system', systemPath: jar.absolutePath)
}
project.setResolvedArtifacts(null)     // Maven sees the changed dependencies and resolves again
project.setDependencyArtifacts(null)   // before the next mojo that needs them (kotlin, javac, surefire)
log.info("aar: ${aars.size()} AARs, ${jars.size()} jars added to the class path")

def inputs = [manifest]
ownRes.eachFileRecurse { inputs << it }
inputs.addAll(aars*.file)
if (apk.exists() && rDir.exists() && apk.lastModified() >= inputs*.lastModified().max()) {
    log.info('aapt: up to date')
} else {
    rDir.deleteDir(); rDir.mkdirs()
    def cmd = [aaptExe, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.absolutePath, '-I', frameworkRes, '-S', ownRes.absolutePath]
    resDirs.each { cmd += ['-S', it.absolutePath] }   // first -S wins on a clash: own res first
    cmd += ['--extra-packages', packages.join(':'), '-J', rDir.absolutePath, '-F', apk.absolutePath]
    log.info('aapt: ' + cmd.join(' '))
    def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = proc.inputStream.text
    if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + out)
    if (out.trim()) log.info(out)
}
project.addCompileSourceRoot(rDir.absolutePath)

// Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.absolutePath}\n" +
           "android_resource_apk=${apk.absolutePath}\n" +
           "android_custom_package=${ownPkg}\n"
