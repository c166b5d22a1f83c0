// Runs in generate-sources through gmavenplus-plugin (binds `project` and `log`).
// The Kotlin compiler has no excludes: copy src/main/java into target/kotlin-sources without the files
// that maven-compiler-plugin's <excludes> leave out of the build, and compile Kotlin from that copy.
// The Kotlin plugin also compiles every compile source root, so src/main/java is taken out of them;
// javac names its roots itself (java-compile execution).
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

def src = project.basedir.toPath().resolve('src/main/java')
def out = Paths.get(project.build.directory, 'kotlin-sources')
def compiler = project.build.pluginsAsMap['org.apache.maven.plugins:maven-compiler-plugin'].configuration
def excluded = compiler.getChild('excludes').children.collect { FileSystems.default.getPathMatcher("glob:${it.value}") }

out.toFile().deleteDir()
def kept = 0
Files.walk(src).withCloseable { files ->
    files.filter { Files.isRegularFile(it) }.each { f ->
        def rel = src.relativize(f)
        if (excluded.any { it.matches(rel) }) return
        def copy = out.resolve(rel.toString())
        Files.createDirectories(copy.parent)
        Files.copy(f, copy, StandardCopyOption.COPY_ATTRIBUTES)
        kept++
    }
}
project.compileSourceRoots.remove(src.toString())
log.info("kotlin-sources: ${kept} files of src/main/java copied, ${excluded.size()} exclude patterns")
