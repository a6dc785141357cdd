package com.solraren.android.sdk

/**
 * Given to the static collector with its other dependencies ([StaticCollectorDependencies]).
 */
internal class DependenciesScanner
