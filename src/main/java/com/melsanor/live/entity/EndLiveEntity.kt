/*
 * A class with no fields or members, so instances carry no data.
 */
package com.melsanor.live.entity

class EndLiveEntity
