# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar onto the class path,
# then builds the app's resources with Debian's aapt into target/resources.ap_ for Robolectric.
set -e
cd target
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  case $d in */monitor-*|*/espresso-idling-resource-*) out=test-classes ;; *) out=classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ -d "$d/res" ]; then
    # Debian's aapt reads neither <id name=…/> nor the API 31 attribute android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf gen && mkdir -p gen
aapt package -f -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A ../src/main/assets -0 mp3 -m -J gen -F resources.ap_
# The app keeps its own R.java; only the libraries' R classes are compiled from what aapt wrote.
rm gen/com/dravovel/heartbeat/R.java
javac -nowarn -d classes $(find gen -name R.java)
