package com.ixvoro.theme.model

/** One theme of the catalogue: the name that its cell shows and its Play package. */
class App(val name: String, val appPackage: String)
