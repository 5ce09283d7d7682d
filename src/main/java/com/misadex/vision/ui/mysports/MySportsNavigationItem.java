/*
 * Declares an empty package-private class; the navigation code here imports a model class with the
 * same name instead.
 */
package com.misadex.vision.ui.mysports;

class MySportsNavigationItem
{
}
