package com.ixvoro.theme.snaprecycler

import androidx.recyclerview.widget.PagerSnapHelper

/** Snaps the full-size preview pager to one picture at a time. */
class RVPagerSnapHelperListenable : PagerSnapHelper()
