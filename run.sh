#!/usr/bin/env bash
# Runs the program: builds it, starts the backend stand-in and StartMain under Robolectric, and
# reads console commands from standard input (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore cy.brirovex.gloriajeanscoffeesnc.RunConsole
