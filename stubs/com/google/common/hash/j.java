// Small stand-in for a minified Guava-internal name (the string funnel's type) that no registry
// serves; only the members the project's code uses are present.
package com.google.common.hash;

public interface j extends Funnel<CharSequence> {
}
