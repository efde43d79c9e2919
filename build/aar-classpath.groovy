// Puts each AAR dependency on the classpath as its classes.jar (merged with libs/*.jar), and writes an
// R.java per AAR package (from its R.txt) so the libraries' R$id etc. resolve at run time.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

def aars = project.artifacts.findAll { it.type == 'aar' }
if (aars.isEmpty()) return
def work = new File(project.build.directory, 'aar')
def rRoot = new File(project.build.directory, 'generated-sources/aar-r')
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }
def androidAttr = new URLClassLoader([androidAll.file.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
def rLines = [:].withDefault { [] }
aars.each { a ->
    def jar = new File(work, "${a.groupId}-${a.artifactId}-${a.version}.jar")
    def zip = new ZipFile(a.file)
    if (!jar.exists()) {
        work.mkdirs()
        def out = new ZipOutputStream(new FileOutputStream(jar))
        def seen = [] as Set
        zip.entries().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }.each { e ->
            def ins = new ZipInputStream(zip.getInputStream(e))
            for (def ie = ins.nextEntry; ie != null; ie = ins.nextEntry) {
                if (!ie.directory && seen.add(ie.name)) { out.putNextEntry(new ZipEntry(ie.name)); out << ins; out.closeEntry() }
            }
        }
        out.close()
    }
    def rTxt = zip.getEntry('R.txt')
    if (rTxt != null) {
        def pkg = (zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/)[0][1]
        rLines[pkg].addAll(zip.getInputStream(rTxt).readLines().findAll { it.trim() })
    }
    zip.close()
    a.file = jar
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.language = 'java'
    a.artifactHandler = handler
}
// Made-up ids: unique per type and name, shared by every package, as one merged app R would give.
def ids = [:]
def idOf = { String type, String name -> ids.computeIfAbsent("$type/$name".toString()) { 0x7f000001 + ids.size() } }
rLines.each { pkg, lines ->
    def types = [:].withDefault { new StringBuilder() }
    def arrays = lines.findAll { it.startsWith('int[] ') }.collectEntries { [(it.split(' ')[2]): [:]] }
    lines.each { line ->
        def (kind, type, name, value) = line.split(' ')
        if (kind == 'int[]') return
        if (type == 'styleable') {
            def parent = arrays.keySet().findAll { name.startsWith(it + '_') }.max { it.length() }
            def attr = name.substring(parent.length() + 1)
            arrays[parent][value as int] = attr.startsWith('android_') ? androidAttr.getField(attr.substring(8)).getInt(null) : idOf('attr', attr)
            types['styleable'] << "    public static int $name = $value;\n"
        } else types[type] << "    public static int $name = ${idOf(type, name)};\n"
    }
    arrays.each { name, values -> types['styleable'] << "    public static int[] $name = { ${values.sort().values().join(', ')} };\n" }
    def src = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    types.each { type, body -> src << "  public static final class $type {\n$body  }\n" }
    def file = new File(rRoot, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = src << '}\n'
}
project.addCompileSourceRoot(rRoot.path)
