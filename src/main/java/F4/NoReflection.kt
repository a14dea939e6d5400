package F4

@PublishedApi
internal object NoReflection
