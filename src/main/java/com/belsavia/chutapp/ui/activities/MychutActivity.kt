package com.belsavia.chutapp.ui.activities

/**
 * Top-level constant, usable across the package without a class prefix.
 */
const val MEMBERS_ID = "membersID"
