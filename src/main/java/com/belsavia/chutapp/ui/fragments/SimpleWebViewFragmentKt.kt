package com.belsavia.chutapp.ui.fragments
