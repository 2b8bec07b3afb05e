package alerte.pollen.data.api.v1

/**
 * Version 1 of the forecast server API. Nothing calls it any more, so it declares no endpoints;
 * it exists only so that ApiConnector.apiV1 can still be created.
 */
interface Api
