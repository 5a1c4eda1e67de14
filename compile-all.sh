#!/usr/bin/env bash
# Compiles every source file of the app (src/main/java, stubs/, R), including those the pom still
# leaves out, and lists the errors per file. Run after `mvn -B -q generate-sources`.
#   bash compile-all.sh            # error counts per file
#   bash compile-all.sh -v         # and the errors themselves (target/compile-all.log)
set -uo pipefail
cd "$(dirname "$0")"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >/dev/null || exit 1
out=target/compile-all
rm -rf "$out" && mkdir -p "$out"
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null > target/compile-all.files
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out" -cp "target/classes:$(cat target/cp.txt)" \
  @target/compile-all.files > target/compile-all.log 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error:' target/compile-all.log | cut -d: -f1 | sort | uniq -c | sort -rn
echo "errors: $(grep -cE '\.java:[0-9]+: error:' target/compile-all.log)"
[ "${1:-}" = -v ] && cat target/compile-all.log
exit 0
