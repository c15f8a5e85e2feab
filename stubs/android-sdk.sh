#!/usr/bin/env bash
# Stand-in for the Android SDK: no registry serves an Android platform, so this assembles the
# smallest SDK folder that the Android Gradle Plugin 3.1.4 builds against, from served parts:
# Robolectric's android-all jar (API 27) plus the JDK's release-8 Java API from ct.sym.
# Usage: stubs/android-sdk.sh DIR
set -euo pipefail
mkdir -p "$1"; sdk=$(cd "$1" && pwd)
p=$sdk/platforms/android-27; b=$sdk/build-tools/27.0.3
[ -f "$p/android.jar" ] && exit 0
v=8.1.0-robolectric-4611349
jar=~/.m2/repository/org/robolectric/android-all/$v/android-all-$v.jar
[ -f "$jar" ] || mvn -q -B dependency:get -Dartifact=org.robolectric:android-all:$v -Dtransitive=false
mkdir -p "$p" "$b" "$sdk/platform-tools"
touch "$p/build.prop" "$b/aidl" "$b/llvm-rs-cc"
printf 'Pkg.Revision=1\nAndroidVersion.ApiLevel=27\n' > "$p/source.properties"
echo 'Pkg.Revision=27.0.3' > "$b/source.properties"
echo 'Pkg.Revision=1' > "$sdk/platform-tools/source.properties"
ln -sf /usr/bin/aapt2 "$b/aapt2"; ln -sf /usr/bin/aapt "$b/aapt"
# ct.sym holds one folder per set of releases; those whose names contain 8 make up release 8.
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
javac=$(readlink -f "$(command -v javac)")
cd "$tmp"
unzip -q "${javac%/bin/javac}/lib/ct.sym" '*/java.base/*' '*/java.logging/*' '*/java.prefs/*' '*/java.sql/*' '*/java.xml/*'
mkdir classes
for d in *8*/*/; do cp -r "$d". classes/; done
# ProGuard 5.3.3 reads class files up to version 52 (Java 8).
find classes -name '*.sig' -print0 | xargs -0 perl -e 'for (@ARGV) { local $/; open my $i, "<:raw", $_ or die; my $d = <$i>; substr($d, 6, 2) = "\x00\x34"; (my $o = $_) =~ s/\.sig$/.class/; open my $f, ">:raw", $o or die; print $f $d; unlink $_ }'
cp "$jar" "$p/android.jar.tmp"
(cd classes && zip -qr "$p/android.jar.tmp" .)
mv "$p/android.jar.tmp" "$p/android.jar"
