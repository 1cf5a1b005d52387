/*
 * An empty class with no fields, so an instance holds no data.
 */
package com.melsanor.live.entity

class PauseLiveEntity
