package com.velvevo.m.co.xpath.dom;

import java.util.regex.Pattern;

/**
 * Stand-in for the model engine: the filter of the localization commands written inline
 * (U+FFFC [@methods] [?params] [;]text U+FFFC); group 1 of its pattern is the text of a command.
 */
public class ZXPathFilterInlineLoc {

  public static final Pattern sPattern = Pattern.compile("\uFFFC(?:@[.@:A-Za-z0-9]*)?(?:\\?[^;\uFFFC]*)?;?([^\uFFFC]*)\uFFFC");

}
