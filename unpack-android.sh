#!/usr/bin/env bash
# Run by the build (pom.xml) after Ivy has fetched the AndroidX libraries into target/libs: unpacks their
# classes into target/classes and makes the R classes of the app and of every library with Debian's aapt.
set -e
shopt -s nullglob
cd target
rm -rf aar gen && mkdir -p aar classes gen
res=() packages=()
# Only classes, Kotlin module files and service lists (an umbrella AAR has no classes.jar);
# unzip's 11 means that a pattern matched nothing.
unpack() { [ ! -f "$1" ] || unzip -qqo "$1" '*.class' 'META-INF/*.kotlin_module' 'META-INF/services/*' -x module-info.class 'META-INF/versions/*' -d classes 2>/dev/null || [ $? = 11 ]; }
for lib in libs/*; do
  jar=$lib
  if [[ $lib == *.aar ]]; then
    dir=aar/$(basename "$lib" .aar)
    unzip -qo "$lib" -d "$dir"
    for inner in "$dir"/libs/*.jar; do unpack "$inner"; done
    jar=$dir/classes.jar
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
      # aapt reads neither aapt2's <id/> shorthand nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$dir/res")
    fi
  fi
  unpack "$jar"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res "${res[@]}" -J gen -F resources.ap_ --extra-packages "$extra"
javac -nowarn -d classes $(find gen -name R.java)
