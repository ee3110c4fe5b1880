#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here.

Unpacks the AAR dependencies that maven-dependency-plugin copied to target/aar/{main,test},
merges their classes into target/aar-classes/{main,test}, rewrites the libraries' resources
into a form Debian's aapt 1 accepts, stages the app's resources (navigation graphs go to
res/xml, as aapt 1 has no navigation type) and runs aapt once to make the app's R, every
library package's R and the resource APK that Robolectric reads. It also writes BuildConfig.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
TARGET = os.path.join(BASE, 'target')
PACKAGE = 'app.tier.shelter2'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
BUILD_CONFIG = {'APPLICATION_ID': '"%s"' % PACKAGE, 'BUILD_TYPE': '"debug"', 'DEBUG': 'true',
                'VERSION_CODE': '42', 'VERSION_NAME': '"2.12.1"'}

UNPACKED = os.path.join(TARGET, 'aar', 'unpacked')
LIB_RES = os.path.join(TARGET, 'aar', 'res')
APP_RES = os.path.join(TARGET, 'app-res')
ASSETS = os.path.join(TARGET, 'assets')
R_OUT = os.path.join(TARGET, 'generated-sources', 'r')
APK = os.path.join(TARGET, 'shelter.ap_')

LANGUAGE = re.compile(r'^([a-z]{2,3}(-r[A-Z]{2})?|b\+.*)$')


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)


def unpack(scope):
    """Unzips each AAR of one scope; returns {name: folder}."""
    folders = {}
    source = os.path.join(TARGET, 'aar', scope)
    for aar in sorted(os.listdir(source)) if os.path.isdir(source) else []:
        if not aar.endswith('.aar'):
            continue
        name = aar[:-4]
        folder = os.path.join(UNPACKED, name)
        if not os.path.isdir(folder):
            with zipfile.ZipFile(os.path.join(source, aar)) as z:
                z.extractall(folder)
        folders[name] = folder
    return folders


def merge_classes(folders, out):
    fresh(out)
    for folder in folders.values():
        jars = [os.path.join(folder, 'classes.jar')]
        libs = os.path.join(folder, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.endswith('/') and not entry.startswith('META-INF/versions/'):
                        z.extract(entry, out)


def qualifier_dropped(folder):
    parts = folder.split('-')[1:]
    if parts and LANGUAGE.match(parts[0] + ('-' + parts[1] if len(parts) > 1 and parts[1].startswith('r') and len(parts[1]) == 3 else '')):
        return True
    return any(re.match(r'^v(\d+)$', p) and int(p[1:]) >= 30 for p in parts)


def rewrite_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', text)

    def styleable(match):
        body, seen = match.group(2), set()

        def attr(m):
            tag = m.group(0)
            name = re.search(r'name="([^"]+)"', tag).group(1)
            if name in seen:
                return ''
            seen.add(name)
            if name == 'android:lStar':
                return '<attr name="android_lStar" format="float"/>'
            if name.startswith('android:'):
                tag = re.sub(r'\s+format="[^"]*"', '', tag)
            return tag
        body = re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', attr, body, flags=re.S)
        return match.group(1) + body + match.group(3)
    text = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', styleable, text, flags=re.S)
    return text, macros


def rewrite_library(name, folder):
    res = os.path.join(folder, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    out = os.path.join(LIB_RES, name)
    fresh(out)
    macros = {}
    files = []
    for sub in sorted(os.listdir(res)):
        if qualifier_dropped(sub):
            continue
        for f in sorted(os.listdir(os.path.join(res, sub))):
            files.append((sub, f))
    texts = {}
    for sub, f in files:
        path = os.path.join(res, sub, f)
        if f.endswith('.xml'):
            text = open(path, encoding='utf-8').read()
            if sub.startswith('values'):
                text, found = rewrite_values(text)
                macros.update(found)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
            texts[(sub, f)] = text
    for (sub, f) in files:
        os.makedirs(os.path.join(out, sub), exist_ok=True)
        target = os.path.join(out, sub, f)
        if (sub, f) in texts:
            text = texts[(sub, f)]
            for key, value in macros.items():
                text = text.replace('@macro/' + key, value)
            text = text.replace('android:lStar', 'app:android_lStar') if not sub.startswith('values') else text
            if 'app:android_lStar' in text and 'xmlns:app=' not in text:
                text = re.sub(r'(<[a-zA-Z-]+)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
            open(target, 'w', encoding='utf-8').write(text)
        else:
            shutil.copy(os.path.join(res, sub, f), target)
    return out


def library_package(folder):
    manifest = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def stage_app_res():
    fresh(APP_RES)
    source = os.path.join(BASE, 'src', 'main', 'res')
    if not os.path.isdir(source):
        return []
    graphs = []
    for sub in sorted(os.listdir(source)):
        for f in sorted(os.listdir(os.path.join(source, sub))):
            target_sub = 'xml' if sub == 'navigation' else sub
            if sub == 'navigation':
                graphs.append(f[:-4])
            os.makedirs(os.path.join(APP_RES, target_sub), exist_ok=True)
            path = os.path.join(source, sub, f)
            if f.endswith('.xml'):
                text = open(path, encoding='utf-8').read().replace('@navigation/', '@xml/')
                open(os.path.join(APP_RES, target_sub, f), 'w', encoding='utf-8').write(text)
            else:
                shutil.copy(path, os.path.join(APP_RES, target_sub, f))
    return graphs


def add_navigation_class(graphs):
    """aapt 1 put the graphs in R.xml; R.navigation gets the same ids."""
    path = os.path.join(R_OUT, *PACKAGE.split('.'), 'R.java')
    text = open(path, encoding='utf-8').read()
    xml = re.search(r'public static final class xml \{(.*?)\n    \}', text, re.S)
    fields = [line for line in (xml.group(1).split('\n') if xml else [])
              if re.search(r'int (%s)=' % '|'.join(map(re.escape, graphs)), line)] if graphs else []
    klass = '    public static final class navigation {\n' + '\n'.join(fields) + '\n    }\n'
    text = text.rstrip()[:-1] + klass + '}\n'
    open(path, 'w', encoding='utf-8').write(text)


def write_build_config():
    folder = os.path.join(R_OUT, *PACKAGE.split('.'))
    os.makedirs(folder, exist_ok=True)
    lines = ['package %s;' % PACKAGE, '', '/** Generated by build/android.py. */', 'public final class BuildConfig {']
    for key, value in BUILD_CONFIG.items():
        kind = 'boolean' if value in ('true', 'false') else 'int' if value.isdigit() else 'String'
        lines.append('  public static final %s %s = %s;' % (kind, key, value))
    lines.append('}')
    open(os.path.join(folder, 'BuildConfig.java'), 'w').write('\n'.join(lines) + '\n')


def up_to_date():
    """True when the APK is newer than every input, so a rebuild would change nothing."""
    if not os.path.exists(APK):
        return False
    inputs = [os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), os.path.abspath(__file__)]
    for top in (os.path.join(BASE, 'src', 'main', 'res'), os.path.join(TARGET, 'aar', 'main')):
        for folder, _, files in os.walk(top):
            inputs += [os.path.join(folder, f) for f in files]
    return max(os.path.getmtime(f) for f in inputs) < os.path.getmtime(APK)


def main():
    if up_to_date():
        return
    os.makedirs(UNPACKED, exist_ok=True)
    main_aars = unpack('main')
    all_aars = unpack('test')
    merge_classes(main_aars, os.path.join(TARGET, 'aar-classes', 'main'))
    merge_classes({k: v for k, v in all_aars.items() if k not in main_aars}, os.path.join(TARGET, 'aar-classes', 'test'))

    fresh(LIB_RES)
    fresh(ASSETS)
    res_dirs, packages = [], []
    for name, folder in sorted(main_aars.items()):
        out = rewrite_library(name, folder)
        if out:
            res_dirs.append(out)
        package = library_package(folder)
        if package != PACKAGE and package not in packages:
            packages.append(package)
        assets = os.path.join(folder, 'assets')
        if os.path.isdir(assets):
            shutil.copytree(assets, ASSETS, dirs_exist_ok=True)

    graphs = stage_app_res()
    fresh(R_OUT)
    command = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
               '-S', APP_RES]
    for folder in res_dirs:
        command += ['-S', folder]
    command += ['-A', ASSETS, '-m', '-J', R_OUT, '--extra-packages', ':'.join(packages), '-F', APK]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    add_navigation_class(graphs)
    write_build_config()


if __name__ == '__main__':
    main()
