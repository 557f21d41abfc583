package ai.selrira.chief.client.places

/** A catalog answer: the services, their categories and the total. */
class ServiceCatalog(
  val services: List<Service>,
  val categories: List<Category>,
  val total: Int,
  val assistant: Boolean,
)
