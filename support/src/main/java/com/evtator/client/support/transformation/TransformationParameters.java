package com.evtator.client.support.transformation;

import java.util.Map;

/**
 * Interface for the specification of transformation parameters.
 */
interface TransformationParameters {

    /**
     * Returns the parameters as a map of parameter names and values.
     *
     * @return The parameter map.
     */
	Map<String, String> asMap();
}
