#!/bin/sh
# Unpacks the support libraries' AARs and makes R and the resource apk with Debian's aapt.
cd target/dependency
for a in *.aar; do unzip -qo $a -d $a.d; unzip -qo $a.d/classes.jar -d ../classes; done
mkdir -p ../r
aapt p -fm --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res `printf ' -S %s' */res` --extra-packages `grep -ohP 'package=.\K[\w.]+' */AndroidManifest.xml|paste -sd:` -I /usr/share/android-framework-res/framework-res.apk -J ../r -F ../resources.ap_
