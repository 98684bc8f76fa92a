/*
 * Private string keys, compiled into a JVM class named ShopDetailsFragmentKt.
 */
@file:JvmName("ShopDetailsFragmentKt")

package com.belsavia.chutapp.ui.fragments

private val ID_SHOP = "ID_SHOP"
private val RESEVATION = "RESEVATION"
private val COORDINATES = "coordinates"
private val SHOP_NAME = "shopName"
