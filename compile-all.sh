#!/usr/bin/env bash
# Compiles every source file of the app (src/main/java, stubs/, R), including those the pom still
# leaves out, and lists the errors per file. Run after `mvn -B -q generate-sources`.
#   bash compile-all.sh            # error counts per file
#   bash compile-all.sh -v         # and the errors themselves ($COMPILE_OUT.log)
# COMPILE_OUT (default target/compile-all) names the output folder, so that runs can go side by side.
set -uo pipefail
cd "$(dirname "$0")"
[ -s target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt \
  -Dmdep.includeScope=compile >/dev/null || exit 1
out=${COMPILE_OUT:-target/compile-all}
rm -rf "$out" && mkdir -p "$out"
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null > "$out.files"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -proc:none -d "$out" -cp "target/classes:$(cat target/cp.txt)" \
  @"$out.files" > "$out.log" 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error:' "$out.log" | cut -d: -f1 | sort | uniq -c | sort -rn
echo "errors: $(grep -cE '\.java:[0-9]+: error:' "$out.log")"
[ "${1:-}" = -v ] && cat "$out.log"
exit 0
