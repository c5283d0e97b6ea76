/**
 * Marks every type in the internal package as internal-only API.
 */
@ApiStatus.Internal
package com.garnelia.gallifreyslegacy.internal;

import org.jetbrains.annotations.ApiStatus;
