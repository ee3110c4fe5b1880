/*
 * Drives the vehicle repair screen through RxJava relays: it loads the repair categories and the
 * vehicle's issues, filters them for search, and lets the user add, remove and close issues,
 * request outfleeting and deploy the vehicle. Every change to issues reloads the data and pushes
 * it into rawCategoriesWithIssues, and the lists, detail lookups and follow-up selections all read
 * from that relay. input.issueSelection holds the current selection. Handlers both read it
 * synchronously and write to it after remove, close and detail adds. onViewCreated must run before
 * the relays do anything. Most handlers combine events with input.vehicle or
 * rawCategoriesWithIssues through withLatestFrom, so events are dropped until the vehicle is set
 * and the first load has finished. Most backend failures are reported through actionError and
 * crashTracker and then replaced by an empty stream, so one failed call does not end the handler's
 * subscription.
 */
package app.tier.shelter2.ui.repair

import app.tier.shelter2.datasource.TimeDataSource
import app.tier.shelter2.exception.InvalidIssueException
import app.tier.shelter2.model.ExternalLink
import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.Issue.Status.CLOSED
import app.tier.shelter2.model.Issue.Status.MISSING_PARTS
import app.tier.shelter2.model.Issue.Status.OPEN
import app.tier.shelter2.model.RepairCategory
import app.tier.shelter2.model.RepairSubcategory
import app.tier.shelter2.model.Symptom
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.findByIssue
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.ui.repair.RepairViewModel.IssueSelection.ExistingIssue
import app.tier.shelter2.ui.repair.RepairViewModel.LoadType.Action
import app.tier.shelter2.ui.repair.RepairViewModel.LoadType.None
import app.tier.shelter2.ui.repair.RepairViewModel.LoadType.Outfleet
import app.tier.shelter2.ui.repair.RepairViewModel.LoadType.Remove
import app.tier.shelter2.usecase.FrontForkIdUseCase
import app.tier.shelter2.usecase.RepairUseCase
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.trigger

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable
import io.reactivex.Observable.empty
import io.reactivex.Observable.error
import io.reactivex.Observable.just
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

import org.threeten.bp.OffsetDateTime

/**
 * The view talks to this class only through the input, output, webInput and webOutput relay
 * groups. The detail panel relays are private fields that are exposed again as input.details and
 * output.details, so handlers can use either name for the same relay.
 */
class RepairViewModel(
    private val repairUseCase: RepairUseCase,
    private val frontForkIdUseCase: FrontForkIdUseCase,
    private val dataSource: TimeDataSource,
    private val crashTracker: CrashTracker,
) : BaseViewModel() {

    /**
     * Events from the issue detail panel. actionClicked is shared by three handlers, and each one
     * filters on the current selection.
     */
    private val detailsInput = object : DetailsInput {
        override val actionClicked = PublishRelay.create<Unit>()
        override val removeIssue = PublishRelay.create<Unit>()
        override val closeIssue = PublishRelay.create<Unit>()
        override val addIssue = PublishRelay.create<AddIssueContext>()
        override val readyToDeploy = PublishRelay.create<Unit>()
        override val outfleetedClicked = PublishRelay.create<Unit>()
    }
    /**
     * The detail panel's state. loading carries a LoadType so the view knows which button is busy.
     * symptom and issuesStatus are BehaviorRelays, so a panel that subscribes late still gets the
     * latest values.
     */
    private val detailsOutput = object : DetailsOutput {
        override val loading = BehaviorRelay.create<LoadType>()
        override val showCloseIssueConfirmationDialog = PublishRelay.create<Unit>()
        override val showDeployConfirmationDialog = PublishRelay.create<Unit>()
        override val showVehicleDetails = PublishRelay.create<Unit>()
        override val showFrontForkIdReportActivity = PublishRelay.create<Vehicle>()
        override val showSymptomSelection = PublishRelay.create<RepairSubcategory>()
        override val symptom = BehaviorRelay.create<Optional<Symptom>>()
        override val issuesStatus = BehaviorRelay.create<Issue.Status>()
    }

    /**
     * Each ready emission from the web view starts one fetch of request headers.
     */
    val webInput: WebInput = object : WebInput {
        override val ready = PublishRelay.create<Unit>()
    }
    val webOutput: WebOutput = object : WebOutput {
        // This is a BehaviorRelay, so a web view that subscribes after the fetch still receives
        // the last headers.
        override val headers = BehaviorRelay.create<Map<String, String>>()
    }

    val input: Input = object : Input {
        // Only the first vehicle starts the initial load, because of take(1). Later actions read
        // whatever vehicle is latest through withLatestFrom.
        override val vehicle = BehaviorRelay.create<Vehicle>()
        override val details: DetailsInput = detailsInput
        // This is a BehaviorRelay so the click handlers can read .value synchronously. Add, remove
        // and close all push a new selection back into it.
        override val issueSelection = BehaviorRelay.create<IssueSelection>()
        override val addIssue = PublishRelay.create<AddIssueContext>()
        // The default pair lets combineLatest emit as soon as the categories arrive, before the
        // user types anything. Filtering uses only the second string of the pair.
        override val searchStrings = BehaviorRelay.createDefault("" to "")
    }

    val output: Output = object : Output {
        // The default is false, so the screen starts without a progress indicator. Only the
        // initial load and deploy set this flag.
        override val loading = BehaviorRelay.createDefault(false)
        override val categoriesWithIssues = BehaviorRelay.create<CategoriesWithIssues>()
        override val filteredCategoriesWithIssues = BehaviorRelay.create<CategoriesWithIssues>()
        override val categoryName = BehaviorRelay.create<String>()
        override val subcategoryName = BehaviorRelay.create<String>()
        override val subcategoryLinks = BehaviorRelay.create<List<ExternalLink>>()
        override val subcategoryImageUrl = BehaviorRelay.create<Optional<String>>()
        override val details: DetailsOutput = detailsOutput
        // Republishes every input selection after issuesStatus has been updated for it.
        override val issueSelection = PublishRelay.create<IssueSelection>()
        override val actionError = PublishRelay.create<Unit>()
        override val issueNotValidError = PublishRelay.create<String>()
    }

    /**
     * Fired after a remove or close when the vehicle has no issues left. The deploy dialog appears
     * only if repairUseCase.isDeployAvailable accepts the vehicle.
     */
    private val allIssuesResolved = PublishRelay.create<Unit>()
    /**
     * Holds the latest unfiltered categories and issues. It is written by the initial load and by
     * every reload after a mutation.
     */
    private val rawCategoriesWithIssues = BehaviorRelay.create<CategoriesWithIssues>()

    /**
     * Wires every stream. Nothing happens on the relays until this has run.
     */
    override fun onViewCreated() {
        super.onViewCreated()

        // Inside apply, this refers to rawCategoriesWithIssues, so subscribe(this) feeds the
        // loaded result straight into that relay.
        rawCategoriesWithIssues
            .apply {
                // doOnEach clears loading on the value, on completion and on an error. On an error
                // the stream resumes empty, so the relay gets no value and completes quietly.
                input.vehicle
                    .take(1)
                    .doOnNext { output.loading.accept(true) }
                    .flatMap { getCategoriesWithIssues(it) }
                    .observeOn(mainThread())
                    .doOnEach { output.loading.accept(false) }
                    .doOnError {
                        // A failed load is reported, not shown as a vehicle without issues.
                        output.actionError.trigger()
                        crashTracker.recordException(it)
                    }
                    .onErrorResumeNext(empty<CategoriesWithIssues>())
                    .subscribe(this)
                    .disposeOnDestroy()
            }

        // withLatestFrom swaps the trigger for the current vehicle, and the deploy check is then
        // made against that vehicle.
        allIssuesResolved
            .withLatestFrom(input.vehicle) { _, vehicle -> vehicle }
            .filter(repairUseCase::isDeployAvailable)
            .subscribe { output.details.showDeployConfirmationDialog.trigger() }
            .disposeOnDestroy()

        // Each handler owns a separate subscription that is disposed in onDestroy. They share
        // state only through the relays.
        handleIssueDisplaying()
        handleIssueSelection()
        handleDeploy()
        handleDetailButtons()
        handleAddIssue()
        handleRemoveIssue()
        handleWeb()
    }

    /**
     * Publishes the raw data unchanged for the full list, and a filtered and sorted copy for
     * search results.
     */
    private fun handleIssueDisplaying() {
        rawCategoriesWithIssues
            .subscribe(output.categoriesWithIssues)
            .disposeOnDestroy()

        // The filter reruns whenever either the search pair or the data changes.
        // distinctUntilChanged skips identical pairs, which relies on the data class equality of
        // CategoriesWithIssues. For example, ("br", "bra") filters by "bra", and sorting is
        // applied to the filtered result.
        Observables.combineLatest(input.searchStrings, rawCategoriesWithIssues)
            .distinctUntilChanged()
            .map { (searchStrings: Pair<String, String>, rawCategoriesWithIssues: CategoriesWithIssues) ->
                val (_, newSearchString) = searchStrings
                repairUseCase.filterCategories(newSearchString, rawCategoriesWithIssues)
            }
            .map(repairUseCase::sortCategories)
            .subscribe(output.filteredCategoriesWithIssues)
            .disposeOnDestroy()
    }

    /**
     * Every ready event maps to one headers() call. The latest result is kept in
     * webOutput.headers.
     */
    private fun handleWeb() {
        webInput.ready
            .flatMap { repairUseCase.headers() }
            .subscribe { webOutput.headers.accept(it) }
            .disposeOnDestroy()
    }

    /**
     * Two add streams share the same steps: validate, add, reload, publish. The first serves the
     * list, and the second serves the detail panel with loading state and selection. The result
     * selector of each flatMap carries the original context and vehicle forward, because
     * validation and the use case calls do not return them.
     */
    private fun handleAddIssue() {
        input.addIssue
            .withLatestFrom(input.vehicle) { addIssueContext, vehicle -> Pair(addIssueContext, vehicle) }
            .flatMap(
                { (addIssueContext, vehicle) ->
                    handleIssueValidation(addIssueContext, vehicle)
                },
                { (addIssueContext, vehicle), _ -> addIssueContext to vehicle }
            )
            .flatMap(
                { (addIssueContext, vehicle) ->
                    repairUseCase.addIssue(
                        vehicle.vehicleId,
                        addIssueContext.symptomId,
                        addIssueContext.sparePartIdList)
                        .toObservable()
                        .observeOn(mainThread())
                        .doOnError {
                            // A failed add is reported and swallowed inside the inner stream, so
                            // the outer stream stays alive and this event causes no reload. On
                            // success the result selector keeps only the vehicle, which the reload
                            // needs.
                            output.actionError.trigger()
                            crashTracker.recordException(it)
                        }
                        .onErrorResumeNext(empty())
                },
                { (_, vehicle), _ -> vehicle })
            .flatMap { getCategoriesWithIssues(it) }
            .observeOn(mainThread())
            .doOnError {
                // This handler covers failures of getCategoriesWithIssues during the reload.
                // Errors from validation and from the add itself were already swallowed upstream.
                output.actionError.trigger()
                crashTracker.recordException(it)
            }
            // A failed reload is reported and the stream subscribes again, so later adds still
            // work.
            .retry()
            .subscribe(rawCategoriesWithIssues)
            .disposeOnDestroy()

        // Marks the detail panel busy with Action before validation. Every path then clears it
        // again: a validation error in handleIssueValidation, an add failure below, or doOnEach
        // after the reload.
        input.details.addIssue
            .doOnNext { detailsOutput.loading.accept(Action) }
            .withLatestFrom(input.vehicle) { addIssueContext, vehicle -> Pair(addIssueContext, vehicle) }
            .flatMap(
                { (addIssueContext, vehicle) ->
                    handleIssueValidation(addIssueContext, vehicle)
                },
                { (addIssueContext, vehicle), _ -> addIssueContext to vehicle }
            )
            .flatMap(
                { (addIssueContext, vehicle) ->
                    repairUseCase.addIssue(
                        vehicle.vehicleId,
                        addIssueContext.symptomId,
                        addIssueContext.sparePartIdList)
                        .toObservable()
                        .observeOn(mainThread())
                        .doOnNext { input.issueSelection.accept(IssueSelection.ExistingIssue(it)) }
                        .doOnError {
                            // A failed add never reaches the reload, so the loading state has to
                            // be cleared here.
                            detailsOutput.loading.accept(None)
                            output.actionError.trigger()
                            crashTracker.recordException(it)
                        }
                        .onErrorResumeNext(empty())
                },
                { (_, vehicle), _ -> vehicle })
            .flatMap { getCategoriesWithIssues(it) }
            .observeOn(mainThread())
            .doOnEach { detailsOutput.loading.accept(None) }
            .doOnError {
                output.actionError.trigger()
                crashTracker.recordException(it)
            }
            .retry()
            .subscribe(rawCategoriesWithIssues)
            .disposeOnDestroy()
    }

    /**
     * Works only when an existing issue is selected. After the removal it checks whether the
     * vehicle has any issues left, reloads the data and moves the selection to a NewIssue in the
     * subcategory of the removed symptom. For example, removing the last issue for a symptom in
     * subcategory 12 selects NewIssue(12) and fires allIssuesResolved.
     */
    private fun handleRemoveIssue() {
        detailsInput.removeIssue
            .withLatestFrom(input.issueSelection) { _, newIssueSelection -> newIssueSelection }
            .filter { it is IssueSelection.ExistingIssue }
            .doOnNext { detailsOutput.loading.accept(Remove) }
            .flatMap { selection ->
                val (issueToBeRemoved, symptomId) = (selection as IssueSelection.ExistingIssue)
                    .issue
                    .run {
                        // The symptom id is kept because the issue will be gone after removal, and
                        // the symptom is what locates the subcategory in the reloaded data.
                        this.issueId to this.vehicleSymptomId
                    }
                // The value from the removal is not used. The map below replaces it with the
                // symptom id.
                repairUseCase.removeIssue(issueToBeRemoved)
                    .toObservable()
                    .observeOn(mainThread())
                    .doOnError {
                        detailsOutput.loading.accept(None)
                        output.actionError.trigger()
                        crashTracker.recordException(it)
                    }
                    .onErrorResumeNext(empty())
                    .map { symptomId }
            }
            .withLatestFrom(input.vehicle) { symptomId, vehicle -> symptomId to vehicle }
            .flatMap(
                { repairUseCase.getIssues(it.second.vehicleId)
                    .toObservable()
                    .observeOn(mainThread())
                    .doOnError {
                        detailsOutput.loading.accept(None)
                        output.actionError.trigger()
                        crashTracker.recordException(it)
                    }
                    .onErrorResumeNext(empty()) },
                { (symptomId, vehicle), issues -> Triple(symptomId, vehicle, issues.isEmpty()) })
            .flatMap { (symptomId, vehicle, repairDone) ->
                getCategoriesWithIssues(vehicle)
                    .observeOn(mainThread())
                    .doOnNext { rawCategoriesWithIssues.accept(it) }
                    .map { categoriesWithIssues ->
                        val nextSubcategoryId = findCategoryAndSubcategoryBySymptom(categoriesWithIssues.categories, symptomId)
                            .second
                            .id
                        // The subcategory is looked up in the freshly reloaded categories, not the
                        // old ones. repairDone is true only when getIssues returned an empty list.
                        nextSubcategoryId to repairDone
                    }
            }
            .doOnEach { detailsOutput.loading.accept(None) }
            .observeOn(mainThread())
            .subscribe { (subcategoryId, repairDone) ->
                input.issueSelection.accept(IssueSelection.NewIssue(subcategoryId))
                // Starts the deploy check in onViewCreated once no issues remain.
                if (repairDone)
                    allIssuesResolved.trigger()
            }
            .disposeOnDestroy()
    }

    /**
     * Wires the create and close branches of the shared action click, then outfleeting.
     */
    private fun handleDetailButtons() {
        handleIssueCreate()

        handleIssueClose()

        input.details.outfleetedClicked
            .doOnNext { output.details.loading.accept(Outfleet) }
            .flatMap {
                // The value is null before any selection has been made. The null check and the
                // type check together let only an existing issue through.
                val selection = input.issueSelection.value
                if (selection != null && selection is IssueSelection.ExistingIssue) {
                    Observable.just(selection.issue)
                } else {
                    Observable.empty()
                }
            }
            .flatMap {
                // Outfleeting is requested for the selected issue's id, not for the vehicle. The
                // call is subscribed on the io scheduler, and its result is observed on the main
                // thread.
                repairUseCase.requestOutfleeting(it.issueId)
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(mainThread())
                    .doOnError {
                        output.details.loading.accept(None)
                        output.actionError.trigger()
                        crashTracker.recordException(it)
                    }
                    .onErrorResumeNext(empty()) }
            .observeOn(mainThread())
            .subscribe {
                // On success the busy state is cleared and the view is sent to the vehicle
                // details.
                output.details.loading.accept(None)
                output.details.showVehicleDetails.trigger()
            }
            .disposeOnDestroy()
    }

    private fun handleIssueClose() {
        // The same click also reaches handleIssueCreate. This handler takes it only when the
        // selection is an ExistingIssue whose status is OPEN or MISSING_PARTS. NewIssue and CLOSED
        // selections go to the other handler, so each click opens one screen at most.
        input.details.actionClicked
            .filter {
                (input.issueSelection.value as? IssueSelection.ExistingIssue)
                    ?.issue
                    ?.issueStatus in setOf(OPEN, MISSING_PARTS)
            }
            .withLatestFrom(input.issueSelection) { _, issueSelection ->
                (issueSelection as IssueSelection.ExistingIssue).issue
            }
            .doOnNext { output.details.loading.accept(Action) }
            .withLatestFrom(rawCategoriesWithIssues) { currentIssue, categoriesWithIssues ->
                val subcategory = categoriesWithIssues.categories
                    .findByIssue(currentIssue)
                    .second
                // findSymptomByIssue runs on the subcategory found for the issue. Its result,
                // together with the vehicle, decides which screen opens.
                val symptom = subcategory.findSymptomByIssue(currentIssue)
                Pair(subcategory, symptom)
            }
            .withLatestFrom(input.vehicle) { subcategoryAndSymptom, vehicle ->
                val (subcategory, symptom) = subcategoryAndSymptom
                Triple(vehicle, subcategory, symptom)
            }
            .doOnEach { output.details.loading.accept(None) }
            .subscribe { (vehicle, subcategory, symptom) ->
                val isFrontForkIdUpdateNeededOnRepair = frontForkIdUseCase.isFrontForkIdUpdateNeededOnRepair(vehicle, subcategory, symptom)
                // If the front fork id needs updating for this repair, the report screen opens
                // with the vehicle. Otherwise the user only confirms the close.
                if (isFrontForkIdUpdateNeededOnRepair) {
                    output.details.showFrontForkIdReportActivity.accept(vehicle)
                } else {
                    output.details.showCloseIssueConfirmationDialog.trigger()
                }
            }.disposeOnDestroy()

        // Runs after the user confirms. It sets the issue to CLOSED, checks whether any issues
        // remain, reloads the data and then selects the closed issue again. The issue returned by
        // setIssueStatus is selected, so the panel shows the CLOSED status.
        input.details.closeIssue
            .withLatestFrom(input.issueSelection) { _, issueSelection ->
                (issueSelection as IssueSelection.ExistingIssue).issue.issueId
            }
            .doOnNext { output.details.loading.accept(Action) }
            .flatMap { issueId ->
                repairUseCase.setIssueStatus(issueId, CLOSED)
                    .toObservable()
                    .observeOn(mainThread())
                    .doOnError {
                        output.details.loading.accept(None)
                        output.actionError.trigger()
                        crashTracker.recordException(it)
                    }
                    .onErrorResumeNext(empty())
            }
            .withLatestFrom(input.vehicle) { recentlyClosedIssue, vehicle -> recentlyClosedIssue to vehicle }
            .flatMap(
                { (_, vehicle) ->
                    repairUseCase.getIssues(vehicle.vehicleId)
                        .toObservable()
                        .observeOn(mainThread())
                        .doOnError {
                            output.details.loading.accept(None)
                            crashTracker.recordException(it)
                        }
                        .onErrorResumeNext(empty()) },
                { (recentlyClosedIssue, vehicle), issues ->
                    Triple(ExistingIssue(recentlyClosedIssue), vehicle, issues.isEmpty())
                })
            .flatMap(
                { (_, vehicle, _) ->
                    getCategoriesWithIssues(vehicle)
                        .observeOn(mainThread())
                        .doOnNext { rawCategoriesWithIssues.accept(it) }
                },
                { (issueSelection, _, isRepaired), _ -> issueSelection to isRepaired })
            .doOnEach { output.details.loading.accept(None) }
            .subscribe { (issueSelection, repairDone) ->
                input.issueSelection.accept(issueSelection)
                // No remaining issues means the repair is finished, and the deploy check may run.
                if (repairDone)
                    allIssuesResolved.trigger()
            }
            .disposeOnDestroy()
    }

    private fun handleIssueCreate() {
        // Handles the NewIssue case of the shared action click. handleIssueClose handles OPEN and
        // MISSING_PARTS existing issues, and the second stream below handles CLOSED ones.
        input.details.actionClicked
            .filter { input.issueSelection.value is IssueSelection.NewIssue }
            .withLatestFrom(input.issueSelection) { _, issue -> (issue as IssueSelection.NewIssue).subcategoryId }
            .withLatestFrom(rawCategoriesWithIssues) { subcategoryId, cats ->
                cats.categories
                    .flatMap { it.subcategories }
                    .first { it.id == subcategoryId }
            }
            .subscribe(output.details.showSymptomSelection)
            .disposeOnDestroy()

        // For a CLOSED existing issue, the action opens symptom selection in the subcategory that
        // contains the issue's symptom. A new issue can then be created there.
        input.details.actionClicked
            .filter {
                (input.issueSelection.value as? ExistingIssue)
                    ?.issue
                    ?.issueStatus == CLOSED
            }
            .withLatestFrom(input.issueSelection) { _, issue -> (issue as ExistingIssue).issue.vehicleSymptomId }
            .withLatestFrom(rawCategoriesWithIssues) { symptomId, cats ->
                cats.categories
                    .flatMap { it.subcategories }
                    .first {
                        // The subcategory is matched by its list of symptom ids, because a CLOSED
                        // selection holds an issue and not a subcategory id.
                        it.vehicleSymptoms
                            .map(Symptom::id)
                            .contains(symptomId)

                    }
            }
            .subscribe(output.details.showSymptomSelection)
            .disposeOnDestroy()
    }

    /**
     * Deploys the current vehicle and shows the screen-wide loading flag while the call runs. On
     * success the view returns to the vehicle details. On failure the flag is cleared and an error
     * is reported.
     */
    private fun handleDeploy() {
        input.details.readyToDeploy
            .doOnNext { output.loading.accept(true) }
            .withLatestFrom(input.vehicle) { _, vehicle -> vehicle.vehicleId }
            .flatMap { vehicleId ->
                repairUseCase.deployVehicle(vehicleId)
                    .toObservable()
                    .observeOn(mainThread())
                    .doOnError {
                        output.loading.accept(false)
                        output.actionError.trigger()
                        crashTracker.recordException(it)
                    }
                    .onErrorResumeNext(empty())
            }
            .subscribe {
                output.details.showVehicleDetails.trigger()
                output.loading.accept(false)
            }
            .disposeOnDestroy()
    }

    /**
     * Every selection first sets issuesStatus. An existing issue passes its own status, and a
     * NewIssue is reported as CLOSED.
     */
    private fun handleIssueSelection() {
        input.issueSelection
            .doOnNext { issueSelection ->
                if (issueSelection is IssueSelection.ExistingIssue) {
                    // This status also drives the action click handlers: OPEN and MISSING_PARTS go
                    // to closing, and CLOSED goes to symptom selection.
                    output.details.issuesStatus.accept(issueSelection.issue.issueStatus)
                } else {
                    output.details.issuesStatus.accept(CLOSED)
                }
            }
            .subscribe(output.issueSelection)
            .disposeOnDestroy()

        // For each selection it publishes the selected symptom and the category and subcategory
        // texts. withLatestFrom drops selections that arrive before the first data load.
        input.issueSelection
            .withLatestFrom(rawCategoriesWithIssues)
            { issueSelection, categoriesWithIssues -> issueSelection to categoriesWithIssues.categories }
            .doOnNext { (issue, categories) ->
                if (issue is IssueSelection.ExistingIssue) {
                    // The symptom passed to the detail panel lists only the spare parts recorded
                    // on the issue.
                    val symptom = findSymptom(categories, issue.issue)
                    detailsOutput.symptom.accept(Optional.ofNullable(symptom))
                } else {
                    // A NewIssue has no symptom yet, so an empty Optional clears the panel.
                    detailsOutput.symptom.accept(Optional.ofNullable(null))
                }
            }
            .flatMap { (issueSelection, categories) ->
                when (issueSelection) {
                    is IssueSelection.ExistingIssue -> Observable.just(
                        findCategoryAndSubcategoryBySymptom(
                            categories, issueSelection.issue.vehicleSymptomId
                        )
                    )
                    is IssueSelection.NewIssue -> Observable.just(
                        findCategoryAndSubcategory(categories, issueSelection.subcategoryId)
                    )
                }
            }
            .subscribe { (category, subcategory) ->
                output.categoryName.accept(category.name)
                // The subcategory's name, links and image come from the category tree. The image
                // can be absent, so it is wrapped in an Optional.
                output.subcategoryName.accept(subcategory.name)
                output.subcategoryLinks.accept(subcategory.links)
                output.subcategoryImageUrl.accept(Optional.ofNullable(subcategory.imageUrl))
            }
            .disposeOnDestroy()
    }

    /**
     * Finds the issue's symptom in the category tree and returns a copy of it. The copy's spare
     * parts are reduced to those listed on the issue.
     */
    private fun findSymptom(
        categories: List<RepairCategory>,
        currentIssue: Issue
    ): Symptom {
        val subcategory = findCategoryAndSubcategoryBySymptom(categories, currentIssue.vehicleSymptomId).second
        val symptom = subcategory.vehicleSymptoms.first { it.id == currentIssue.vehicleSymptomId }

        // For example, a symptom with parts 3, 5 and 7 and an issue listing only 5 gives a copy
        // that holds only part 5.
        return symptom.copy(vehicleSpareParts = findCurrentSpareParts(symptom, currentIssue))
    }

    /**
     * Keeps the symptom's parts in their own order. Part ids on the issue that the symptom does
     * not contain are ignored.
     */
    private fun findCurrentSpareParts(symptom: Symptom, currentIssue: Issue) =
        symptom.vehicleSpareParts.filter { currentIssue.vehicleSparePartIdList.contains(it.vehicleSparePartId) }

    /**
     * Fetches the vehicle's issues first and then the categories for its model, one after the
     * other. It pairs the two lists in one result, and an error in either call fails the whole
     * result.
     */
    private fun getCategoriesWithIssues(vehicle: Vehicle): Observable<CategoriesWithIssues> =
        repairUseCase.getIssues(vehicle.vehicleId)
            .toObservable()
            .flatMap { issues ->
                repairUseCase.getCategories(vehicle.model)
                    .toObservable()
                    .map { CategoriesWithIssues(it, issues) }
            }

    /**
     * Looks up a subcategory by id. Kotlin's first throws NoSuchElementException when no category
     * contains that id, so the id has to come from the same category data.
     */
    private fun findCategoryAndSubcategory(categories: List<RepairCategory>, subcategoryId: Int) =
        categories
            .first { category ->
                category.subcategories.any { it.id == subcategoryId }
            }
            .run {
                this to subcategories.first { it.id == subcategoryId }
            }

    /**
     * Finds the first subcategory that contains the symptom, then the category that holds that
     * subcategory. The category is matched by subcategory id, not by identity.
     */
    private fun findCategoryAndSubcategoryBySymptom(
        categories: List<RepairCategory>,
        symptomId: Int
    ): Pair<RepairCategory, RepairSubcategory> {
        val subcategory = categories
            .flatMap(RepairCategory::subcategories)
            .first { subcategory ->
                subcategory.vehicleSymptoms.any { it.id == symptomId }
            }
        val category = categories.first { category ->
            category.subcategories.any { it.id == subcategory.id }
        }
        return category to subcategory
    }

    /**
     * Turns a validation error into UI feedback and an empty stream, so an invalid add is simply
     * dropped. Only an InvalidIssueException sends its name to issueNotValidError. Every error
     * clears the detail loading state and is recorded.
     */
    private fun handleIssueValidation(
        addIssueContext: AddIssueContext,
        vehicle: Vehicle
    ): Observable<AddIssueContext> =
        validateIssue(addIssueContext, vehicle)
            .doOnError {
                // The name is the short label given in validateIssue, for example "GSM".
                if (it is InvalidIssueException) {
                    output.issueNotValidError.accept(it.name)
                }
                detailsOutput.loading.accept(None)
                crashTracker.recordException(it)
            }
            .onErrorResumeNext(empty())

    /**
     * Only two subcategory names are checked. An issue under "GSM/LTE" or "Location" is accepted
     * only if the matching vehicle update is outdated, and every other name passes. For example,
     * at 12:00 a last GSM update at 11:30 is not outdated, so the add fails with "GSM".
     */
    private fun validateIssue(
        addIssueContext: AddIssueContext,
        vehicle: Vehicle
    ): Observable<AddIssueContext> =
        with(addIssueContext) {
            return when (subcategoryName) {
                "GSM/LTE" -> {
                    if (!vehicle.lastGsmUpdate.isOutdated())
                        error(InvalidIssueException("GSM"))
                    else just(addIssueContext)
                }
                "Location" -> {
                    if (!vehicle.lastLocationUpdate.isOutdated())
                        error(InvalidIssueException("GPS"))
                    else just(addIssueContext)
                }
                else -> {
                    just(addIssueContext)
                }
            }
        }

    /**
     * A time counts as outdated only if it is strictly before one hour ago. At 12:00, 10:59 is
     * outdated, but exactly 11:00 is not.
     */
    private fun OffsetDateTime.isOutdated(): Boolean =
        isBefore(dataSource.currentDateTime().minusHours(1))

    /**
     * Data class equality lets distinctUntilChanged in handleIssueDisplaying skip identical pairs.
     */
    data class CategoriesWithIssues(
        val categories: List<RepairCategory>,
        val issues: List<Issue>
    )

    /**
     * subcategoryName is used only by validateIssue. The symptom id and spare part ids are what
     * repairUseCase.addIssue receives.
     */
    data class AddIssueContext(
        val symptomId: Int,
        val subcategoryName: String,
        val sparePartIdList: List<Int>
    )

    data class CurrentIssueItem(
        val symptom: Symptom,
        val categoryName: String,
        val subcategory: RepairSubcategory
    )

    /**
     * ExistingIssue carries a whole issue. NewIssue carries only the subcategory in which a new
     * issue would be created.
     */
    sealed class IssueSelection {
        data class ExistingIssue(val issue: Issue) : IssueSelection()
        data class NewIssue(val subcategoryId: Int) : IssueSelection()
    }

    interface Input {
        val vehicle: Relay<Vehicle>
        val details: DetailsInput
        val issueSelection: BehaviorRelay<IssueSelection>
        val addIssue: Relay<AddIssueContext>
        /**
         * Only the second string of the pair is used for filtering.
         */
        val searchStrings: BehaviorRelay<Pair<String, String>>
    }

    interface Output {
        val loading: Relay<Boolean>
        val categoriesWithIssues: Relay<CategoriesWithIssues>
        val filteredCategoriesWithIssues: Relay<CategoriesWithIssues>
        val categoryName: Relay<String>
        val subcategoryName: Relay<String>
        val subcategoryLinks: Relay<List<ExternalLink>>
        val subcategoryImageUrl: Relay<Optional<String>>
        val details: DetailsOutput
        val issueSelection: Relay<IssueSelection>
        val actionError: Relay<Unit>
        val issueNotValidError: Relay<String>
    }

    interface DetailsInput {
        val actionClicked: Relay<Unit>
        val removeIssue: Relay<Unit>
        val closeIssue: Relay<Unit>
        val addIssue: Relay<AddIssueContext>
        val readyToDeploy: Relay<Unit>
        val outfleetedClicked: Relay<Unit>
    }

    interface DetailsOutput {
        /**
         * Tells the panel which action is busy. None means idle.
         */
        val loading: Relay<LoadType>
        val showCloseIssueConfirmationDialog: Relay<Unit>
        val showDeployConfirmationDialog: Relay<Unit>
        val showVehicleDetails: Relay<Unit>
        val showFrontForkIdReportActivity: Relay<Vehicle>
        val showSymptomSelection: Relay<RepairSubcategory>
        val symptom: Relay<Optional<Symptom>>
        val issuesStatus: Relay<Issue.Status>
    }

    /**
     * One object per busy state of the detail panel: outfleet, action (add or close) and remove.
     */
    sealed class LoadType {
        object None: LoadType()
        object Outfleet : LoadType()
        object Action : LoadType()
        object Remove : LoadType()
    }

    interface WebInput {
        val ready: Relay<Unit>
    }

    interface WebOutput {
        val headers: Relay<Map<String, String>>
    }
}
