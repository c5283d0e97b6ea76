/*
 * Which exterior door leaf a door operation targets; BOTH targets both.
 */
package com.garnelia.gallifreyslegacy.api.portal;

public enum DoorLeaf { LEFT, RIGHT, BOTH }
