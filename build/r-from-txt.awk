# Writes a library's R.java holding only the symbols listed in its own R.txt,
# with the values the app's aapt run assigned (app R.txt), like the Android
# Gradle plugin does. Much smaller than aapt's --extra-packages (full R per package).
# usage: awk -v pkg=androidx.appcompat -f r-from-txt.awk target/R.txt aar/R.txt > R.java
FNR == NR {                               # first file: the app's R.txt
  key = $2 " " $3
  if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[key] = v } else { val[key] = $4 }
  next
}
{                                          # second file: the library's R.txt
  key = $2 " " $3
  if (seen[key]++) next
  if ($1 == "int[]") {
    if (!(key in arr)) { missing++; next }
    line = "    public static final int[] " $3 " = " arr[key] ";"
  } else {
    if (!(key in val)) { missing++; next }
    line = "    public static final int " $3 " = " val[key] ";"
  }
  if (!($2 in body)) order[++n] = $2
  body[$2] = body[$2] "\n  " line
}
END {
  print "package " pkg ";"
  print "public final class R {"
  print "  private R() {}"
  for (i = 1; i <= n; i++) {
    c = order[i]
    print "  public static final class " c " {"
    print "    private " c "() {}" body[c]
    print "  }"
  }
  print "}"
  if (missing) printf("r-from-txt: %s: %d symbols of its R.txt not in the app table\n", pkg, missing) > "/dev/stderr"
}
