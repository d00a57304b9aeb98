package com.quavavio.spark.plazma

/**
  * Built as PlazmaAPIConfig(apiKey = ..., apiEndpoint = ...) and read as .apiKey and .endpoint.
  * The endpoint gets https:// only when it has no scheme.
  */
case class PlazmaAPIConfig(apiKey: String, apiEndpoint: String) {
  def endpoint: String = {
    if (apiEndpoint.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) apiEndpoint else s"https://${apiEndpoint}"
  }
}
