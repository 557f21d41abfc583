package ai.selrira.chief.client.places

/** A catalog answer: the services, their categories and the total. */
class ServiceCatalog(
  val services: List<CatalogService>,
  val categories: List<ServiceCategory>,
  val total: Int,
  val assistant: Boolean,
)
