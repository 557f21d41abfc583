package ai.selrira.chief.places.chat

// The emoji catalog ChatEmojiCatalog reads: one "#Group" line opens a group, and each following
// line is "glyph<TAB>name<TAB>keywords" (keywords may be absent). Fully-qualified emoji only,
// names in lower case so the search can match them directly.
// Generated from the Unicode emoji names; kept in parts, each under the class-file limit for a
// constant string.

internal val CHAT_EMOJI_CATALOG_DATA: String
    get() = ChatEmojiCatalogData.PARTS.joinToString("")

private object ChatEmojiCatalogData {
    val PARTS = arrayOf(
        """#Smileys & Emotion
☠️	skull and crossbones
☹️	frowning face	white frowning face
☺️	smiling face	relaxed
❣️	heart exclamation	heavy heart exclamation heavy heart exclamation mark ornament
❤️	red heart	heart
❤️‍🔥	heart on fire
❤️‍🩹	mending heart
🌬️	wind face	wind blowing face
🎃	jack-o-lantern	jack o lantern
👁️‍🗨️	eye in speech bubble	eye speech bubble
👹	ogre	japanese ogre
👺	goblin	japanese goblin
👻	ghost
👽	alien
👾	alien monster	space invader
👿	angry face with horns	imp
💀	skull
💋	kiss mark	kiss
💌	love letter
💓	beating heart	heartbeat
💔	broken heart
💕	two hearts
💖	sparkling heart
💗	growing heart	heartpulse
💘	heart with arrow	cupid
💙	blue heart
💚	green heart
💛	yellow heart
💜	purple heart
💝	heart with ribbon	gift heart
💞	revolving hearts
💟	heart decoration
💢	anger symbol	anger
💤	zzz
💥	collision	boom
💦	sweat droplets	sweat drops
💨	dashing away	dash
💩	pile of poo	poop hankey shit
💫	dizzy
💬	speech balloon
💭	thought balloon
💯	hundred points	100
🕳️	hole
🖤	black heart
🗨️	left speech bubble
🗯️	right anger bubble
😀	grinning face	grinning
😁	beaming face with smiling eyes	grin
😂	face with tears of joy	joy
😃	grinning face with big eyes	smiley
😄	grinning face with smiling eyes	smile
😅	grinning face with sweat	sweat smile
😆	grinning squinting face	satisfied laughing
😇	smiling face with halo	innocent
😈	smiling face with horns	smiling imp
😉	winking face	wink
😊	smiling face with smiling eyes	blush
😋	face savoring food	yum
😌	relieved face	relieved
😍	smiling face with heart-eyes	heart eyes smiling face with heart eyes
😎	smiling face with sunglasses	sunglasses
😏	smirking face	smirk
😐	neutral face
😑	expressionless face	expressionless
😒	unamused face	unamused
😓	downcast face with sweat	sweat
😔	pensive face	pensive
😕	confused face	confused
😖	confounded face	confounded
😗	kissing face	kissing
😙	kissing face with smiling eyes	kissing smiling eyes
😚	kissing face with closed eyes	kissing closed eyes
😛	face with tongue	stuck out tongue
😜	winking face with tongue	stuck out tongue winking eye
😝	squinting face with tongue	stuck out tongue closed eyes
😞	disappointed face	disappointed
😟	worried face	worried
😠	angry face	angry
😡	enraged face	rage pout
😢	crying face	cry
😣	persevering face	persevere
😤	face with steam from nose	triumph
😥	sad but relieved face	disappointed relieved
😦	frowning face with open mouth	frowning
😧	anguished face	anguished
😨	fearful face	fearful
😩	weary face	weary
😪	sleepy face	sleepy
😫	tired face
😬	grimacing face	grimacing
😭	loudly crying face	sob
😮	face with open mouth	open mouth
😮‍💨	face exhaling
😯	hushed face	hushed
😰	anxious face with sweat	cold sweat
😱	face screaming in fear	scream
😲	astonished face	astonished
😳	flushed face	flushed
😴	sleeping face	sleeping
😵	face with crossed-out eyes	dizzy face face with crossed out eyes knocked out face
😵‍💫	face with spiral eyes
😶	face without mouth	no mouth
😶‍🌫️	face in clouds
😷	face with medical mask	mask
😸	grinning cat with smiling eyes	smile cat
😹	cat with tears of joy	joy cat
😺	grinning cat	smiley cat
😻	smiling cat with heart-eyes	heart eyes cat smiling cat with heart eyes
😼	cat with wry smile	smirk cat
😽	kissing cat
😾	pouting cat
😿	crying cat	crying cat face
🙀	weary cat	scream cat
🙁	slightly frowning face
🙂	slightly smiling face
🙂‍↔️	head shaking horizontally
🙂‍↕️	head shaking vertically
🙃	upside-down face	upside down face
🙄	face with rolling eyes	roll eyes
🙈	see-no-evil monkey	see no evil see no evil monkey
🙉	hear-no-evil monkey	hear no evil hear no evil monkey
🙊	speak-no-evil monkey	speak no evil speak no evil monkey
🤍	white heart
🤎	brown heart
🤐	zipper-mouth face	zipper mouth face
🤑	money-mouth face	money mouth face
🤒	face with thermometer
🤓	nerd face
🤔	thinking face	thinking
🤕	face with head-bandage	face with head bandage
🤖	robot	robot face
🤗	smiling face with open hands	hugging face hugs
🤠	cowboy hat face
🤡	clown face
🤢	nauseated face
🤣	rolling on the floor laughing	rofl
🤤	drooling face
🤥	lying face
🤧	sneezing face
🤨	face with raised eyebrow	raised eyebrow
🤩	star-struck	star struck
🤪	zany face
🤫	shushing face
🤬	face with symbols on mouth	cursing face
🤭	face with hand over mouth	hand over mouth
🤮	face vomiting	vomiting face
🤯	exploding head
🥰	smiling face with hearts	smiling face with three hearts
🥱	yawning face
🥲	smiling face with tear
🥳	partying face
🥴	woozy face
🥵	hot face
🥶	cold face
🥸	disguised face
🥹	face holding back tears
🥺	pleading face
🧐	face with monocle	monocle face
🧡	orange heart
🩵	light blue heart
🩶	grey heart
🩷	pink heart
🫠	melting face
🫡	saluting face
🫢	face with open eyes and hand over mouth
🫣	face with peeking eye
🫤	face with diagonal mouth
🫥	dotted line face
🫨	shaking face
🫩	face with bags under eyes
🫪	distorted face
🫫	cracking face
#People & Body
☝️	index pointing up	point up
☝🏻	index pointing up light skin tone
☝🏼	index pointing up medium-light skin tone
☝🏽	index pointing up medium skin tone
☝🏾	index pointing up medium-dark skin tone
☝🏿	index pointing up dark skin tone
⛑️	rescue worker’s helmet	helmet with white cross rescue worker helmet rescue workers helmet
⛷️	skier
⛹️	person bouncing ball	bouncing ball person person with ball
⛹️‍♀️	woman bouncing ball	basketball woman bouncing ball woman
⛹️‍♂️	man bouncing ball	basketball man bouncing ball man
⛹🏻	person bouncing ball light skin tone
⛹🏻‍♀️	woman bouncing ball light skin tone
⛹🏻‍♂️	man bouncing ball light skin tone
⛹🏼	person bouncing ball medium-light skin tone
⛹🏼‍♀️	woman bouncing ball medium-light skin tone
⛹🏼‍♂️	man bouncing ball medium-light skin tone
⛹🏽	person bouncing ball medium skin tone
⛹🏽‍♀️	woman bouncing ball medium skin tone
⛹🏽‍♂️	man bouncing ball medium skin tone
⛹🏾	person bouncing ball medium-dark skin tone
⛹🏾‍♀️	woman bouncing ball medium-dark skin tone
⛹🏾‍♂️	man bouncing ball medium-dark skin tone
⛹🏿	person bouncing ball dark skin tone
⛹🏿‍♀️	woman bouncing ball dark skin tone
⛹🏿‍♂️	man bouncing ball dark skin tone
✊	raised fist	fist fist raised
✊🏻	raised fist light skin tone
✊🏼	raised fist medium-light skin tone
✊🏽	raised fist medium skin tone
✊🏾	raised fist medium-dark skin tone
✊🏿	raised fist dark skin tone
✋	raised hand	hand
✋🏻	raised hand light skin tone
✋🏼	raised hand medium-light skin tone
✋🏽	raised hand medium skin tone
✋🏾	raised hand medium-dark skin tone
✋🏿	raised hand dark skin tone
✌️	victory hand	v
✌🏻	victory hand light skin tone
✌🏼	victory hand medium-light skin tone
✌🏽	victory hand medium skin tone
✌🏾	victory hand medium-dark skin tone
✌🏿	victory hand dark skin tone
✍️	writing hand
✍🏻	writing hand light skin tone
✍🏼	writing hand medium-light skin tone
✍🏽	writing hand medium skin tone
✍🏾	writing hand medium-dark skin tone
✍🏿	writing hand dark skin tone
🌴	palm tree
🍖	meat on bone
🍗	poultry leg
🎅	santa claus	santa
🎅🏻	santa claus light skin tone
🎅🏼	santa claus medium-light skin tone
🎅🏽	santa claus medium skin tone
🎅🏾	santa claus medium-dark skin tone
🎅🏿	santa claus dark skin tone
🎢	roller coaster
🏂	snowboarder
🏂🏻	snowboarder light skin tone
🏂🏼	snowboarder medium-light skin tone
🏂🏽	snowboarder medium skin tone
🏂🏾	snowboarder medium-dark skin tone
🏂🏿	snowboarder dark skin tone
🏃	person running	runner running
🏃‍♀️	woman running	running woman
🏃‍♀️‍➡️	woman running facing right
🏃‍♂️	man running	running man
🏃‍♂️‍➡️	man running facing right
🏃‍➡️	person running facing right
🏃🏻	person running light skin tone
🏃🏻‍♀️	woman running light skin tone
🏃🏻‍♀️‍➡️	woman running facing right light skin tone
🏃🏻‍♂️	man running light skin tone
🏃🏻‍♂️‍➡️	man running facing right light skin tone
🏃🏻‍➡️	person running facing right light skin tone
🏃🏼	person running medium-light skin tone
🏃🏼‍♀️	woman running medium-light skin tone
🏃🏼‍♀️‍➡️	woman running facing right medium-light skin tone
🏃🏼‍♂️	man running medium-light skin tone
🏃🏼‍♂️‍➡️	man running facing right medium-light skin tone
🏃🏼‍➡️	person running facing right medium-light skin tone
🏃🏽	person running medium skin tone
🏃🏽‍♀️	woman running medium skin tone
🏃🏽‍♀️‍➡️	woman running facing right medium skin tone
🏃🏽‍♂️	man running medium skin tone
🏃🏽‍♂️‍➡️	man running facing right medium skin tone
🏃🏽‍➡️	person running facing right medium skin tone
🏃🏾	person running medium-dark skin tone
🏃🏾‍♀️	woman running medium-dark skin tone
🏃🏾‍♀️‍➡️	woman running facing right medium-dark skin tone
🏃🏾‍♂️	man running medium-dark skin tone
🏃🏾‍♂️‍➡️	man running facing right medium-dark skin tone
🏃🏾‍➡️	person running facing right medium-dark skin tone
🏃🏿	person running dark skin tone
🏃🏿‍♀️	woman running dark skin tone
🏃🏿‍♀️‍➡️	woman running facing right dark skin tone
🏃🏿‍♂️	man running dark skin tone
🏃🏿‍♂️‍➡️	man running facing right dark skin tone
🏃🏿‍➡️	person running facing right dark skin tone
🏄	person surfing	surfer
🏄‍♀️	woman surfing	surfing woman
🏄‍♂️	man surfing	surfing man
🏄🏻	person surfing light skin tone
🏄🏻‍♀️	woman surfing light skin tone
🏄🏻‍♂️	man surfing light skin tone
🏄🏼	person surfing medium-light skin tone
🏄🏼‍♀️	woman surfing medium-light skin tone
🏄🏼‍♂️	man surfing medium-light skin tone
🏄🏽	person surfing medium skin tone
🏄🏽‍♀️	woman surfing medium skin tone
🏄🏽‍♂️	man surfing medium skin tone
🏄🏾	person surfing medium-dark skin tone
🏄🏾‍♀️	woman surfing medium-dark skin tone
🏄🏾‍♂️	man surfing medium-dark skin tone
🏄🏿	person surfing dark skin tone
🏄🏿‍♀️	woman surfing dark skin tone
🏄🏿‍♂️	man surfing dark skin tone
🏇	horse racing
🏇🏻	horse racing light skin tone
🏇🏼	horse racing medium-light skin tone
🏇🏽	horse racing medium skin tone
🏇🏾	horse racing medium-dark skin tone
🏇🏿	horse racing dark skin tone
🏊	person swimming	swimmer
🏊‍♀️	woman swimming	swimming woman
🏊‍♂️	man swimming	swimming man
🏊🏻	person swimming light skin tone
🏊🏻‍♀️	woman swimming light skin tone
🏊🏻‍♂️	man swimming light skin tone
🏊🏼	person swimming medium-light skin tone
🏊🏼‍♀️	woman swimming medium-light skin tone
🏊🏼‍♂️	man swimming medium-light skin tone
🏊🏽	person swimming medium skin tone
🏊🏽‍♀️	woman swimming medium skin tone
🏊🏽‍♂️	man swimming medium skin tone
🏊🏾	person swimming medium-dark skin tone
🏊🏾‍♀️	woman swimming medium-dark skin tone
🏊🏾‍♂️	man swimming medium-dark skin tone
🏊🏿	person swimming dark skin tone
🏊🏿‍♀️	woman swimming dark skin tone
🏊🏿‍♂️	man swimming dark skin tone
🏋️	person lifting weights	weight lifting weight lifter
🏋️‍♀️	woman lifting weights	weight lifting woman
🏋️‍♂️	man lifting weights	weight lifting man
🏋🏻	person lifting weights light skin tone
🏋🏻‍♀️	woman lifting weights light skin tone
🏋🏻‍♂️	man lifting weights light skin tone
🏋🏼	person lifting weights medium-light skin tone
🏋🏼‍♀️	woman lifting weights medium-light skin tone
🏋🏼‍♂️	man lifting weights medium-light skin tone
🏋🏽	person lifting weights medium skin tone
🏋🏽‍♀️	woman lifting weights medium skin tone
🏋🏽‍♂️	man lifting weights medium skin tone
🏋🏾	person lifting weights medium-dark skin tone
🏋🏾‍♀️	woman lifting weights medium-dark skin tone
🏋🏾‍♂️	man lifting weights medium-dark skin tone
🏋🏿	person lifting weights dark skin tone
🏋🏿‍♀️	woman lifting weights dark skin tone
🏋🏿‍♂️	man lifting weights dark skin tone
🏌️	person golfing	golfing golfer
🏌️‍♀️	woman golfing	golfing woman
🏌️‍♂️	man golfing	golfing man
🏌🏻	person golfing light skin tone
🏌🏻‍♀️	woman golfing light skin tone
🏌🏻‍♂️	man golfing light skin tone
🏌🏼	person golfing medium-light skin tone
🏌🏼‍♀️	woman golfing medium-light skin tone
🏌🏼‍♂️	man golfing medium-light skin tone
🏌🏽	person golfing medium skin tone
🏌🏽‍♀️	woman golfing medium skin tone
🏌🏽‍♂️	man golfing medium skin tone
🏌🏾	person golfing medium-dark skin tone
🏌🏾‍♀️	woman golfing medium-dark skin tone
🏌🏾‍♂️	man golfing medium-dark skin tone
🏌🏿	person golfing dark skin tone
🏌🏿‍♀️	woman golfing dark skin tone
🏌🏿‍♂️	man golfing dark skin tone
🏗️	building construction
🐽	pig nose
👀	eyes
👁️	eye
👂	ear
👂🏻	ear light skin tone
👂🏼	ear medium-light skin tone
👂🏽	ear medium skin tone
👂🏾	ear medium-dark skin tone
👂🏿	ear dark skin tone
👃	nose
👃🏻	nose light skin tone
👃🏼	nose medium-light skin tone
👃🏽	nose medium skin tone
👃🏾	nose medium-dark skin tone
👃🏿	nose dark skin tone
👄	mouth	lips
👅	tongue
👆	backhand index pointing up	point up 2
👆🏻	backhand index pointing up light skin tone
👆🏼	backhand index pointing up medium-light skin tone
👆🏽	backhand index pointing up medium skin tone
👆🏾	backhand index pointing up medium-dark skin tone
👆🏿	backhand index pointing up dark skin tone
👇	backhand index pointing down	point down
👇🏻	backhand index pointing down light skin tone
👇🏼	backhand index pointing down medium-light skin tone
👇🏽	backhand index pointing down medium skin tone
👇🏾	backhand index pointing down medium-dark skin tone
👇🏿	backhand index pointing down dark skin tone
👈	backhand index pointing left	point left
👈🏻	backhand index pointing left light skin tone
👈🏼	backhand index pointing left medium-light skin tone
👈🏽	backhand index pointing left medium skin tone
👈🏾	backhand index pointing left medium-dark skin tone
👈🏿	backhand index pointing left dark skin tone
👉	backhand index pointing right	point right
👉🏻	backhand index pointing right light skin tone
👉🏼	backhand index pointing right medium-light skin tone
👉🏽	backhand index pointing right medium skin tone
👉🏾	backhand index pointing right medium-dark skin tone
👉🏿	backhand index pointing right dark skin tone
👊	oncoming fist	fist oncoming punch facepunch
👊🏻	oncoming fist light skin tone
👊🏼	oncoming fist medium-light skin tone
👊🏽	oncoming fist medium skin tone
👊🏾	oncoming fist medium-dark skin tone
👊🏿	oncoming fist dark skin tone
👋	waving hand	wave
👋🏻	waving hand light skin tone
👋🏼	waving hand medium-light skin tone
👋🏽	waving hand medium skin tone
👋🏾	waving hand medium-dark skin tone
👋🏿	waving hand dark skin tone
👌	ok hand
👌🏻	ok hand light skin tone
👌🏼	ok hand medium-light skin tone
👌🏽	ok hand medium skin tone
👌🏾	ok hand medium-dark skin tone
👌🏿	ok hand dark skin tone
👍	thumbs up	thumbsup +1
👍🏻	thumbs up light skin tone
👍🏼	thumbs up medium-light skin tone
👍🏽	thumbs up medium skin tone
👍🏾	thumbs up medium-dark skin tone
👍🏿	thumbs up dark skin tone
👎	thumbs down	thumbsdown  1 -1
👎🏻	thumbs down light skin tone
👎🏼	thumbs down medium-light skin tone
👎🏽	thumbs down medium skin tone
👎🏾	thumbs down medium-dark skin tone
👎🏿	thumbs down dark skin tone
👏	clapping hands	clap
👏🏻	clapping hands light skin tone
👏🏼	clapping hands medium-light skin tone
👏🏽	clapping hands medium skin tone
👏🏾	clapping hands medium-dark skin tone
👏🏿	clapping hands dark skin tone
👐	open hands
👐🏻	open hands light skin tone
👐🏼	open hands medium-light skin tone
👐🏽	open hands medium skin tone
👐🏾	open hands medium-dark skin tone
👐🏿	open hands dark skin tone
👒	woman’s hat	womans hat
👚	woman’s clothes	womans clothes
👞	man’s shoe	mans shoe shoe
👡	woman’s sandal	sandal womans sandal
👢	woman’s boot	boot womans boot
👣	footprints
👤	bust in silhouette
👥	busts in silhouette
👦	boy
👦🏻	boy light skin tone
👦🏼	boy medium-light skin tone
👦🏽	boy medium skin tone
👦🏾	boy medium-dark skin tone
👦🏿	boy dark skin tone
👧	girl
👧🏻	girl light skin tone
👧🏼	girl medium-light skin tone
👧🏽	girl medium skin tone
👧🏾	girl medium-dark skin tone
👧🏿	girl dark skin tone
👨	man
👨‍⚕️	man health worker
👨‍⚖️	man judge
👨‍✈️	man pilot
👨‍❤️‍👨	couple with heart man man
👨‍❤️‍💋‍👨	kiss man man	couplekiss man man
👨‍🌾	man farmer
👨‍🍳	man cook
👨‍🍼	man feeding baby
👨‍🎓	man student
👨‍🎤	man singer
👨‍🎨	man artist
👨‍🏫	man teacher
👨‍🏭	man factory worker
👨‍👦	family man boy
👨‍👦‍👦	family man boy boy
👨‍👧	family man girl
👨‍👧‍👦	family man girl boy
👨‍👧‍👧	family man girl girl
👨‍👨‍👦	family man man boy
👨‍👨‍👦‍👦	family man man boy boy
👨‍👨‍👧	family man man girl
👨‍👨‍👧‍👦	family man man girl boy
👨‍👨‍👧‍👧	family man man girl girl
👨‍👩‍👦	family man woman boy
👨‍👩‍👦‍👦	family man woman boy boy
👨‍👩‍👧	family man woman girl
👨‍👩‍👧‍👦	family man woman girl boy
👨‍👩‍👧‍👧	family man woman girl girl
👨‍💻	man technologist
👨‍💼	man office worker
👨‍🔧	man mechanic
👨‍🔬	man scientist
👨‍🚀	man astronaut
👨‍🚒	man firefighter
👨‍🦯	man with white cane	man with probing cane
👨‍🦯‍➡️	man with white cane facing right
👨‍🦰	man red hair	red haired man
👨‍🦱	man curly hair	curly haired man
👨‍🦲	man bald	bald man
👨‍🦳	man white hair	white haired man
👨‍🦼	man in motorized wheelchair
👨‍🦼‍➡️	man in motorized wheelchair facing right
👨‍🦽	man in manual wheelchair
👨‍🦽‍➡️	man in manual wheelchair facing right
👨🏻	man light skin tone
👨🏻‍⚕️	man health worker light skin tone
👨🏻‍⚖️	man judge light skin tone
👨🏻‍✈️	man pilot light skin tone
👨🏻‍❤️‍👨🏻	couple with heart man man light skin tone
👨🏻‍❤️‍👨🏼	couple with heart man man light skin tone medium-light skin tone
👨🏻‍❤️‍👨🏽	couple with heart man man light skin tone medium skin tone
👨🏻‍❤️‍👨🏾	couple with heart man man light skin tone medium-dark skin tone
👨🏻‍❤️‍👨🏿	couple with heart man man light skin tone dark skin tone
👨🏻‍❤️‍💋‍👨🏻	kiss man man light skin tone
👨🏻‍❤️‍💋‍👨🏼	kiss man man light skin tone medium-light skin tone
👨🏻‍❤️‍💋‍👨🏽	kiss man man light skin tone medium skin tone
👨🏻‍❤️‍💋‍👨🏾	kiss man man light skin tone medium-dark skin tone
👨🏻‍❤️‍💋‍👨🏿	kiss man man light skin tone dark skin tone
👨🏻‍🌾	man farmer light skin tone
👨🏻‍🍳	man cook light skin tone
👨🏻‍🍼	man feeding baby light skin tone
👨🏻‍🎓	man student light skin tone
👨🏻‍🎤	man singer light skin tone
👨🏻‍🎨	man artist light skin tone
👨🏻‍🏫	man teacher light skin tone
👨🏻‍🏭	man factory worker light skin tone
👨🏻‍🐰‍👨🏼	men with bunny ears light skin tone medium-light skin tone
👨🏻‍🐰‍👨🏽	men with bunny ears light skin tone medium skin tone
👨🏻‍🐰‍👨🏾	men with bunny ears light skin tone medium-dark skin tone
👨🏻‍🐰‍👨🏿	men with bunny ears light skin tone dark skin tone
👨🏻‍💻	man technologist light skin tone
👨🏻‍💼	man office worker light skin tone
👨🏻‍🔧	man mechanic light skin tone
👨🏻‍🔬	man scientist light skin tone
👨🏻‍🚀	man astronaut light skin tone
👨🏻‍🚒	man firefighter light skin tone
👨🏻‍🤝‍👨🏼	men holding hands light skin tone medium-light skin tone
👨🏻‍🤝‍👨🏽	men holding hands light skin tone medium skin tone
👨🏻‍🤝‍👨🏾	men holding hands light skin tone medium-dark skin tone
👨🏻‍🤝‍👨🏿	men holding hands light skin tone dark skin tone
👨🏻‍🦯	man with white cane light skin tone
👨🏻‍🦯‍➡️	man with white cane facing right light skin tone
👨🏻‍🦰	man light skin tone red hair
👨🏻‍🦱	man light skin tone curly hair
👨🏻‍🦲	man light skin tone bald
👨🏻‍🦳	man light skin tone white hair
👨🏻‍🦼	man in motorized wheelchair light skin tone
👨🏻‍🦼‍➡️	man in motorized wheelchair facing right light skin tone
👨🏻‍🦽	man in manual wheelchair light skin tone
👨🏻‍🦽‍➡️	man in manual wheelchair facing right light skin tone
👨🏻‍🫯‍👨🏼	men wrestling light skin tone medium-light skin tone
👨🏻‍🫯‍👨🏽	men wrestling light skin tone medium skin tone
👨🏻‍🫯‍👨🏾	men wrestling light skin tone medium-dark skin tone
👨🏻‍🫯‍👨🏿	men wrestling light skin tone dark skin tone
👨🏼	man medium-light skin tone
👨🏼‍⚕️	man health worker medium-light skin tone
👨🏼‍⚖️	man judge medium-light skin tone
👨🏼‍✈️	man pilot medium-light skin tone
👨🏼‍❤️‍👨🏻	couple with heart man man medium-light skin tone light skin tone
👨🏼‍❤️‍👨🏼	couple with heart man man medium-light skin tone
👨🏼‍❤️‍👨🏽	couple with heart man man medium-light skin tone medium skin tone
👨🏼‍❤️‍👨🏾	couple with heart man man medium-light skin tone medium-dark skin tone
👨🏼‍❤️‍👨🏿	couple with heart man man medium-light skin tone dark skin tone
👨🏼‍❤️‍💋‍👨🏻	kiss man man medium-light skin tone light skin tone
👨🏼‍❤️‍💋‍👨🏼	kiss man man medium-light skin tone
👨🏼‍❤️‍💋‍👨🏽	kiss man man medium-light skin tone medium skin tone
👨🏼‍❤️‍💋‍👨🏾	kiss man man medium-light skin tone medium-dark skin tone
👨🏼‍❤️‍💋‍👨🏿	kiss man man medium-light skin tone dark skin tone
👨🏼‍🌾	man farmer medium-light skin tone
👨🏼‍🍳	man cook medium-light skin tone
👨🏼‍🍼	man feeding baby medium-light skin tone
👨🏼‍🎓	man student medium-light skin tone
👨🏼‍🎤	man singer medium-light skin tone
👨🏼‍🎨	man artist medium-light skin tone
👨🏼‍🏫	man teacher medium-light skin tone
👨🏼‍🏭	man factory worker medium-light skin tone
👨🏼‍🐰‍👨🏻	men with bunny ears medium-light skin tone light skin tone
👨🏼‍🐰‍👨🏽	men with bunny ears medium-light skin tone medium skin tone
👨🏼‍🐰‍👨🏾	men with bunny ears medium-light skin tone medium-dark skin tone
👨🏼‍🐰‍👨🏿	men with bunny ears medium-light skin tone dark skin tone
👨🏼‍💻	man technologist medium-light skin tone
👨🏼‍💼	man office worker medium-light skin tone
👨🏼‍🔧	man mechanic medium-light skin tone
👨🏼‍🔬	man scientist medium-light skin tone
👨🏼‍🚀	man astronaut medium-light skin tone
👨🏼‍🚒	man firefighter medium-light skin tone
👨🏼‍🤝‍👨🏻	men holding hands medium-light skin tone light skin tone
👨🏼‍🤝‍👨🏽	men holding hands medium-light skin tone medium skin tone
👨🏼‍🤝‍👨🏾	men holding hands medium-light skin tone medium-dark skin tone
👨🏼‍🤝‍👨🏿	men holding hands medium-light skin tone dark skin tone
👨🏼‍🦯	man with white cane medium-light skin tone
👨🏼‍🦯‍➡️	man with white cane facing right medium-light skin tone
👨🏼‍🦰	man medium-light skin tone red hair
👨🏼‍🦱	man medium-light skin tone curly hair
👨🏼‍🦲	man medium-light skin tone bald
👨🏼‍🦳	man medium-light skin tone white hair
👨🏼‍🦼	man in motorized wheelchair medium-light skin tone
👨🏼‍🦼‍➡️	man in motorized wheelchair facing right medium-light skin tone
👨🏼‍🦽	man in manual wheelchair medium-light skin tone
👨🏼‍🦽‍➡️	man in manual wheelchair facing right medium-light skin tone
👨🏼‍🫯‍👨🏻	men wrestling medium-light skin tone light skin tone
👨🏼‍🫯‍👨🏽	men wrestling medium-light skin tone medium skin tone
👨🏼‍🫯‍👨🏾	men wrestling medium-light skin tone medium-dark skin tone
👨🏼‍🫯‍👨🏿	men wrestling medium-light skin tone dark skin tone
👨🏽	man medium skin tone
👨🏽‍⚕️	man health worker medium skin tone
👨🏽‍⚖️	man judge medium skin tone
👨🏽‍✈️	man pilot medium skin tone
👨🏽‍❤️‍👨🏻	couple with heart man man medium skin tone light skin tone
👨🏽‍❤️‍👨🏼	couple with heart man man medium skin tone medium-light skin tone
👨🏽‍❤️‍👨🏽	couple with heart man man medium skin tone
👨🏽‍❤️‍👨🏾	couple with heart man man medium skin tone medium-dark skin tone
👨🏽‍❤️‍👨🏿	couple with heart man man medium skin tone dark skin tone
👨🏽‍❤️‍💋‍👨🏻	kiss man man medium skin tone light skin tone
👨🏽‍❤️‍💋‍👨🏼	kiss man man medium skin tone medium-light skin tone
👨🏽‍❤️‍💋‍👨🏽	kiss man man medium skin tone
👨🏽‍❤️‍💋‍👨🏾	kiss man man medium skin tone medium-dark skin tone
👨🏽‍❤️‍💋‍👨🏿	kiss man man medium skin tone dark skin tone
👨🏽‍🌾	man farmer medium skin tone
👨🏽‍🍳	man cook medium skin tone
👨🏽‍🍼	man feeding baby medium skin tone
👨🏽‍🎓	man student medium skin tone
👨🏽‍🎤	man singer medium skin tone
👨🏽‍🎨	man artist medium skin tone
👨🏽‍🏫	man teacher medium skin tone
👨🏽‍🏭	man factory worker medium skin tone
👨🏽‍🐰‍👨🏻	men with bunny ears medium skin tone light skin tone
👨🏽‍🐰‍👨🏼	men with bunny ears medium skin tone medium-light skin tone
👨🏽‍🐰‍👨🏾	men with bunny ears medium skin tone medium-dark skin tone
👨🏽‍🐰‍👨🏿	men with bunny ears medium skin tone dark skin tone
👨🏽‍💻	man technologist medium skin tone
👨🏽‍💼	man office worker medium skin tone
👨🏽‍🔧	man mechanic medium skin tone
👨🏽‍🔬	man scientist medium skin tone
👨🏽‍🚀	man astronaut medium skin tone
👨🏽‍🚒	man firefighter medium skin tone
👨🏽‍🤝‍👨🏻	men holding hands medium skin tone light skin tone
👨🏽‍🤝‍👨🏼	men holding hands medium skin tone medium-light skin tone
👨🏽‍🤝‍👨🏾	men holding hands medium skin tone medium-dark skin tone
👨🏽‍🤝‍👨🏿	men holding hands medium skin tone dark skin tone
👨🏽‍🦯	man with white cane medium skin tone
👨🏽‍🦯‍➡️	man with white cane facing right medium skin tone
👨🏽‍🦰	man medium skin tone red hair
👨🏽‍🦱	man medium skin tone curly hair
👨🏽‍🦲	man medium skin tone bald
👨🏽‍🦳	man medium skin tone white hair
👨🏽‍🦼	man in motorized wheelchair medium skin tone
👨🏽‍🦼‍➡️	man in motorized wheelchair facing right medium skin tone
👨🏽‍🦽	man in manual wheelchair medium skin tone
👨🏽‍🦽‍➡️	man in manual wheelchair facing right medium skin tone
👨🏽‍🫯‍👨🏻	men wrestling medium skin tone light skin tone
👨🏽‍🫯‍👨🏼	men wrestling medium skin tone medium-light skin tone
👨🏽‍🫯‍👨🏾	men wrestling medium skin tone medium-dark skin tone
👨🏽‍🫯‍👨🏿	men wrestling medium skin tone dark skin tone
👨🏾	man medium-dark skin tone
👨🏾‍⚕️	man health worker medium-dark skin tone
👨🏾‍⚖️	man judge medium-dark skin tone
👨🏾‍✈️	man pilot medium-dark skin tone
👨🏾‍❤️‍👨🏻	couple with heart man man medium-dark skin tone light skin tone
👨🏾‍❤️‍👨🏼	couple with heart man man medium-dark skin tone medium-light skin tone
👨🏾‍❤️‍👨🏽	couple with heart man man medium-dark skin tone medium skin tone
👨🏾‍❤️‍👨🏾	couple with heart man man medium-dark skin tone
👨🏾‍❤️‍👨🏿	couple with heart man man medium-dark skin tone dark skin tone
👨🏾‍❤️‍💋‍👨🏻	kiss man man medium-dark skin tone light skin tone
""",
        """👨🏾‍❤️‍💋‍👨🏼	kiss man man medium-dark skin tone medium-light skin tone
👨🏾‍❤️‍💋‍👨🏽	kiss man man medium-dark skin tone medium skin tone
👨🏾‍❤️‍💋‍👨🏾	kiss man man medium-dark skin tone
👨🏾‍❤️‍💋‍👨🏿	kiss man man medium-dark skin tone dark skin tone
👨🏾‍🌾	man farmer medium-dark skin tone
👨🏾‍🍳	man cook medium-dark skin tone
👨🏾‍🍼	man feeding baby medium-dark skin tone
👨🏾‍🎓	man student medium-dark skin tone
👨🏾‍🎤	man singer medium-dark skin tone
👨🏾‍🎨	man artist medium-dark skin tone
👨🏾‍🏫	man teacher medium-dark skin tone
👨🏾‍🏭	man factory worker medium-dark skin tone
👨🏾‍🐰‍👨🏻	men with bunny ears medium-dark skin tone light skin tone
👨🏾‍🐰‍👨🏼	men with bunny ears medium-dark skin tone medium-light skin tone
👨🏾‍🐰‍👨🏽	men with bunny ears medium-dark skin tone medium skin tone
👨🏾‍🐰‍👨🏿	men with bunny ears medium-dark skin tone dark skin tone
👨🏾‍💻	man technologist medium-dark skin tone
👨🏾‍💼	man office worker medium-dark skin tone
👨🏾‍🔧	man mechanic medium-dark skin tone
👨🏾‍🔬	man scientist medium-dark skin tone
👨🏾‍🚀	man astronaut medium-dark skin tone
👨🏾‍🚒	man firefighter medium-dark skin tone
👨🏾‍🤝‍👨🏻	men holding hands medium-dark skin tone light skin tone
👨🏾‍🤝‍👨🏼	men holding hands medium-dark skin tone medium-light skin tone
👨🏾‍🤝‍👨🏽	men holding hands medium-dark skin tone medium skin tone
👨🏾‍🤝‍👨🏿	men holding hands medium-dark skin tone dark skin tone
👨🏾‍🦯	man with white cane medium-dark skin tone
👨🏾‍🦯‍➡️	man with white cane facing right medium-dark skin tone
👨🏾‍🦰	man medium-dark skin tone red hair
👨🏾‍🦱	man medium-dark skin tone curly hair
👨🏾‍🦲	man medium-dark skin tone bald
👨🏾‍🦳	man medium-dark skin tone white hair
👨🏾‍🦼	man in motorized wheelchair medium-dark skin tone
👨🏾‍🦼‍➡️	man in motorized wheelchair facing right medium-dark skin tone
👨🏾‍🦽	man in manual wheelchair medium-dark skin tone
👨🏾‍🦽‍➡️	man in manual wheelchair facing right medium-dark skin tone
👨🏾‍🫯‍👨🏻	men wrestling medium-dark skin tone light skin tone
👨🏾‍🫯‍👨🏼	men wrestling medium-dark skin tone medium-light skin tone
👨🏾‍🫯‍👨🏽	men wrestling medium-dark skin tone medium skin tone
👨🏾‍🫯‍👨🏿	men wrestling medium-dark skin tone dark skin tone
👨🏿	man dark skin tone
👨🏿‍⚕️	man health worker dark skin tone
👨🏿‍⚖️	man judge dark skin tone
👨🏿‍✈️	man pilot dark skin tone
👨🏿‍❤️‍👨🏻	couple with heart man man dark skin tone light skin tone
👨🏿‍❤️‍👨🏼	couple with heart man man dark skin tone medium-light skin tone
👨🏿‍❤️‍👨🏽	couple with heart man man dark skin tone medium skin tone
👨🏿‍❤️‍👨🏾	couple with heart man man dark skin tone medium-dark skin tone
👨🏿‍❤️‍👨🏿	couple with heart man man dark skin tone
👨🏿‍❤️‍💋‍👨🏻	kiss man man dark skin tone light skin tone
👨🏿‍❤️‍💋‍👨🏼	kiss man man dark skin tone medium-light skin tone
👨🏿‍❤️‍💋‍👨🏽	kiss man man dark skin tone medium skin tone
👨🏿‍❤️‍💋‍👨🏾	kiss man man dark skin tone medium-dark skin tone
👨🏿‍❤️‍💋‍👨🏿	kiss man man dark skin tone
👨🏿‍🌾	man farmer dark skin tone
👨🏿‍🍳	man cook dark skin tone
👨🏿‍🍼	man feeding baby dark skin tone
👨🏿‍🎓	man student dark skin tone
👨🏿‍🎤	man singer dark skin tone
👨🏿‍🎨	man artist dark skin tone
👨🏿‍🏫	man teacher dark skin tone
👨🏿‍🏭	man factory worker dark skin tone
👨🏿‍🐰‍👨🏻	men with bunny ears dark skin tone light skin tone
👨🏿‍🐰‍👨🏼	men with bunny ears dark skin tone medium-light skin tone
👨🏿‍🐰‍👨🏽	men with bunny ears dark skin tone medium skin tone
👨🏿‍🐰‍👨🏾	men with bunny ears dark skin tone medium-dark skin tone
👨🏿‍💻	man technologist dark skin tone
👨🏿‍💼	man office worker dark skin tone
👨🏿‍🔧	man mechanic dark skin tone
👨🏿‍🔬	man scientist dark skin tone
👨🏿‍🚀	man astronaut dark skin tone
👨🏿‍🚒	man firefighter dark skin tone
👨🏿‍🤝‍👨🏻	men holding hands dark skin tone light skin tone
👨🏿‍🤝‍👨🏼	men holding hands dark skin tone medium-light skin tone
👨🏿‍🤝‍👨🏽	men holding hands dark skin tone medium skin tone
👨🏿‍🤝‍👨🏾	men holding hands dark skin tone medium-dark skin tone
👨🏿‍🦯	man with white cane dark skin tone
👨🏿‍🦯‍➡️	man with white cane facing right dark skin tone
👨🏿‍🦰	man dark skin tone red hair
👨🏿‍🦱	man dark skin tone curly hair
👨🏿‍🦲	man dark skin tone bald
👨🏿‍🦳	man dark skin tone white hair
👨🏿‍🦼	man in motorized wheelchair dark skin tone
👨🏿‍🦼‍➡️	man in motorized wheelchair facing right dark skin tone
👨🏿‍🦽	man in manual wheelchair dark skin tone
👨🏿‍🦽‍➡️	man in manual wheelchair facing right dark skin tone
👨🏿‍🫯‍👨🏻	men wrestling dark skin tone light skin tone
👨🏿‍🫯‍👨🏼	men wrestling dark skin tone medium-light skin tone
👨🏿‍🫯‍👨🏽	men wrestling dark skin tone medium skin tone
👨🏿‍🫯‍👨🏾	men wrestling dark skin tone medium-dark skin tone
👩	woman
👩‍⚕️	woman health worker
👩‍⚖️	woman judge
👩‍✈️	woman pilot
👩‍❤️‍👨	couple with heart woman man
👩‍❤️‍👩	couple with heart woman woman
👩‍❤️‍💋‍👨	kiss woman man	couplekiss man woman
👩‍❤️‍💋‍👩	kiss woman woman	couplekiss woman woman
👩‍🌾	woman farmer
👩‍🍳	woman cook
👩‍🍼	woman feeding baby
👩‍🎓	woman student
👩‍🎤	woman singer
👩‍🎨	woman artist
👩‍🏫	woman teacher
👩‍🏭	woman factory worker
👩‍👦	family woman boy
👩‍👦‍👦	family woman boy boy
👩‍👧	family woman girl
👩‍👧‍👦	family woman girl boy
👩‍👧‍👧	family woman girl girl
👩‍👩‍👦	family woman woman boy
👩‍👩‍👦‍👦	family woman woman boy boy
👩‍👩‍👧	family woman woman girl
👩‍👩‍👧‍👦	family woman woman girl boy
👩‍👩‍👧‍👧	family woman woman girl girl
👩‍💻	woman technologist
👩‍💼	woman office worker
👩‍🔧	woman mechanic
👩‍🔬	woman scientist
👩‍🚀	woman astronaut
👩‍🚒	woman firefighter
👩‍🦯	woman with white cane	woman with probing cane
👩‍🦯‍➡️	woman with white cane facing right
👩‍🦰	woman red hair	red haired woman
👩‍🦱	woman curly hair	curly haired woman
👩‍🦲	woman bald	bald woman
👩‍🦳	woman white hair	white haired woman
👩‍🦼	woman in motorized wheelchair
👩‍🦼‍➡️	woman in motorized wheelchair facing right
👩‍🦽	woman in manual wheelchair
👩‍🦽‍➡️	woman in manual wheelchair facing right
👩🏻	woman light skin tone
👩🏻‍⚕️	woman health worker light skin tone
👩🏻‍⚖️	woman judge light skin tone
👩🏻‍✈️	woman pilot light skin tone
👩🏻‍❤️‍👨🏻	couple with heart woman man light skin tone
👩🏻‍❤️‍👨🏼	couple with heart woman man light skin tone medium-light skin tone
👩🏻‍❤️‍👨🏽	couple with heart woman man light skin tone medium skin tone
👩🏻‍❤️‍👨🏾	couple with heart woman man light skin tone medium-dark skin tone
👩🏻‍❤️‍👨🏿	couple with heart woman man light skin tone dark skin tone
👩🏻‍❤️‍👩🏻	couple with heart woman woman light skin tone
👩🏻‍❤️‍👩🏼	couple with heart woman woman light skin tone medium-light skin tone
👩🏻‍❤️‍👩🏽	couple with heart woman woman light skin tone medium skin tone
👩🏻‍❤️‍👩🏾	couple with heart woman woman light skin tone medium-dark skin tone
👩🏻‍❤️‍👩🏿	couple with heart woman woman light skin tone dark skin tone
👩🏻‍❤️‍💋‍👨🏻	kiss woman man light skin tone
👩🏻‍❤️‍💋‍👨🏼	kiss woman man light skin tone medium-light skin tone
👩🏻‍❤️‍💋‍👨🏽	kiss woman man light skin tone medium skin tone
👩🏻‍❤️‍💋‍👨🏾	kiss woman man light skin tone medium-dark skin tone
👩🏻‍❤️‍💋‍👨🏿	kiss woman man light skin tone dark skin tone
👩🏻‍❤️‍💋‍👩🏻	kiss woman woman light skin tone
👩🏻‍❤️‍💋‍👩🏼	kiss woman woman light skin tone medium-light skin tone
👩🏻‍❤️‍💋‍👩🏽	kiss woman woman light skin tone medium skin tone
👩🏻‍❤️‍💋‍👩🏾	kiss woman woman light skin tone medium-dark skin tone
👩🏻‍❤️‍💋‍👩🏿	kiss woman woman light skin tone dark skin tone
👩🏻‍🌾	woman farmer light skin tone
👩🏻‍🍳	woman cook light skin tone
👩🏻‍🍼	woman feeding baby light skin tone
👩🏻‍🎓	woman student light skin tone
👩🏻‍🎤	woman singer light skin tone
👩🏻‍🎨	woman artist light skin tone
👩🏻‍🏫	woman teacher light skin tone
👩🏻‍🏭	woman factory worker light skin tone
👩🏻‍🐰‍👩🏼	women with bunny ears light skin tone medium-light skin tone
👩🏻‍🐰‍👩🏽	women with bunny ears light skin tone medium skin tone
👩🏻‍🐰‍👩🏾	women with bunny ears light skin tone medium-dark skin tone
👩🏻‍🐰‍👩🏿	women with bunny ears light skin tone dark skin tone
👩🏻‍💻	woman technologist light skin tone
👩🏻‍💼	woman office worker light skin tone
👩🏻‍🔧	woman mechanic light skin tone
👩🏻‍🔬	woman scientist light skin tone
👩🏻‍🚀	woman astronaut light skin tone
👩🏻‍🚒	woman firefighter light skin tone
👩🏻‍🤝‍👨🏼	woman and man holding hands light skin tone medium-light skin tone
👩🏻‍🤝‍👨🏽	woman and man holding hands light skin tone medium skin tone
👩🏻‍🤝‍👨🏾	woman and man holding hands light skin tone medium-dark skin tone
👩🏻‍🤝‍👨🏿	woman and man holding hands light skin tone dark skin tone
👩🏻‍🤝‍👩🏼	women holding hands light skin tone medium-light skin tone
👩🏻‍🤝‍👩🏽	women holding hands light skin tone medium skin tone
👩🏻‍🤝‍👩🏾	women holding hands light skin tone medium-dark skin tone
👩🏻‍🤝‍👩🏿	women holding hands light skin tone dark skin tone
👩🏻‍🦯	woman with white cane light skin tone
👩🏻‍🦯‍➡️	woman with white cane facing right light skin tone
👩🏻‍🦰	woman light skin tone red hair
👩🏻‍🦱	woman light skin tone curly hair
👩🏻‍🦲	woman light skin tone bald
👩🏻‍🦳	woman light skin tone white hair
👩🏻‍🦼	woman in motorized wheelchair light skin tone
👩🏻‍🦼‍➡️	woman in motorized wheelchair facing right light skin tone
👩🏻‍🦽	woman in manual wheelchair light skin tone
👩🏻‍🦽‍➡️	woman in manual wheelchair facing right light skin tone
👩🏻‍🫯‍👩🏼	women wrestling light skin tone medium-light skin tone
👩🏻‍🫯‍👩🏽	women wrestling light skin tone medium skin tone
👩🏻‍🫯‍👩🏾	women wrestling light skin tone medium-dark skin tone
👩🏻‍🫯‍👩🏿	women wrestling light skin tone dark skin tone
👩🏼	woman medium-light skin tone
👩🏼‍⚕️	woman health worker medium-light skin tone
👩🏼‍⚖️	woman judge medium-light skin tone
👩🏼‍✈️	woman pilot medium-light skin tone
👩🏼‍❤️‍👨🏻	couple with heart woman man medium-light skin tone light skin tone
👩🏼‍❤️‍👨🏼	couple with heart woman man medium-light skin tone
👩🏼‍❤️‍👨🏽	couple with heart woman man medium-light skin tone medium skin tone
👩🏼‍❤️‍👨🏾	couple with heart woman man medium-light skin tone medium-dark skin tone
👩🏼‍❤️‍👨🏿	couple with heart woman man medium-light skin tone dark skin tone
👩🏼‍❤️‍👩🏻	couple with heart woman woman medium-light skin tone light skin tone
👩🏼‍❤️‍👩🏼	couple with heart woman woman medium-light skin tone
👩🏼‍❤️‍👩🏽	couple with heart woman woman medium-light skin tone medium skin tone
👩🏼‍❤️‍👩🏾	couple with heart woman woman medium-light skin tone medium-dark skin tone
👩🏼‍❤️‍👩🏿	couple with heart woman woman medium-light skin tone dark skin tone
👩🏼‍❤️‍💋‍👨🏻	kiss woman man medium-light skin tone light skin tone
👩🏼‍❤️‍💋‍👨🏼	kiss woman man medium-light skin tone
👩🏼‍❤️‍💋‍👨🏽	kiss woman man medium-light skin tone medium skin tone
👩🏼‍❤️‍💋‍👨🏾	kiss woman man medium-light skin tone medium-dark skin tone
👩🏼‍❤️‍💋‍👨🏿	kiss woman man medium-light skin tone dark skin tone
👩🏼‍❤️‍💋‍👩🏻	kiss woman woman medium-light skin tone light skin tone
👩🏼‍❤️‍💋‍👩🏼	kiss woman woman medium-light skin tone
👩🏼‍❤️‍💋‍👩🏽	kiss woman woman medium-light skin tone medium skin tone
👩🏼‍❤️‍💋‍👩🏾	kiss woman woman medium-light skin tone medium-dark skin tone
👩🏼‍❤️‍💋‍👩🏿	kiss woman woman medium-light skin tone dark skin tone
👩🏼‍🌾	woman farmer medium-light skin tone
👩🏼‍🍳	woman cook medium-light skin tone
👩🏼‍🍼	woman feeding baby medium-light skin tone
👩🏼‍🎓	woman student medium-light skin tone
👩🏼‍🎤	woman singer medium-light skin tone
👩🏼‍🎨	woman artist medium-light skin tone
👩🏼‍🏫	woman teacher medium-light skin tone
👩🏼‍🏭	woman factory worker medium-light skin tone
👩🏼‍🐰‍👩🏻	women with bunny ears medium-light skin tone light skin tone
👩🏼‍🐰‍👩🏽	women with bunny ears medium-light skin tone medium skin tone
👩🏼‍🐰‍👩🏾	women with bunny ears medium-light skin tone medium-dark skin tone
👩🏼‍🐰‍👩🏿	women with bunny ears medium-light skin tone dark skin tone
👩🏼‍💻	woman technologist medium-light skin tone
👩🏼‍💼	woman office worker medium-light skin tone
👩🏼‍🔧	woman mechanic medium-light skin tone
👩🏼‍🔬	woman scientist medium-light skin tone
👩🏼‍🚀	woman astronaut medium-light skin tone
👩🏼‍🚒	woman firefighter medium-light skin tone
👩🏼‍🤝‍👨🏻	woman and man holding hands medium-light skin tone light skin tone
👩🏼‍🤝‍👨🏽	woman and man holding hands medium-light skin tone medium skin tone
👩🏼‍🤝‍👨🏾	woman and man holding hands medium-light skin tone medium-dark skin tone
👩🏼‍🤝‍👨🏿	woman and man holding hands medium-light skin tone dark skin tone
👩🏼‍🤝‍👩🏻	women holding hands medium-light skin tone light skin tone
👩🏼‍🤝‍👩🏽	women holding hands medium-light skin tone medium skin tone
👩🏼‍🤝‍👩🏾	women holding hands medium-light skin tone medium-dark skin tone
👩🏼‍🤝‍👩🏿	women holding hands medium-light skin tone dark skin tone
👩🏼‍🦯	woman with white cane medium-light skin tone
👩🏼‍🦯‍➡️	woman with white cane facing right medium-light skin tone
👩🏼‍🦰	woman medium-light skin tone red hair
👩🏼‍🦱	woman medium-light skin tone curly hair
👩🏼‍🦲	woman medium-light skin tone bald
👩🏼‍🦳	woman medium-light skin tone white hair
👩🏼‍🦼	woman in motorized wheelchair medium-light skin tone
👩🏼‍🦼‍➡️	woman in motorized wheelchair facing right medium-light skin tone
👩🏼‍🦽	woman in manual wheelchair medium-light skin tone
👩🏼‍🦽‍➡️	woman in manual wheelchair facing right medium-light skin tone
👩🏼‍🫯‍👩🏻	women wrestling medium-light skin tone light skin tone
👩🏼‍🫯‍👩🏽	women wrestling medium-light skin tone medium skin tone
👩🏼‍🫯‍👩🏾	women wrestling medium-light skin tone medium-dark skin tone
👩🏼‍🫯‍👩🏿	women wrestling medium-light skin tone dark skin tone
👩🏽	woman medium skin tone
👩🏽‍⚕️	woman health worker medium skin tone
👩🏽‍⚖️	woman judge medium skin tone
👩🏽‍✈️	woman pilot medium skin tone
👩🏽‍❤️‍👨🏻	couple with heart woman man medium skin tone light skin tone
👩🏽‍❤️‍👨🏼	couple with heart woman man medium skin tone medium-light skin tone
👩🏽‍❤️‍👨🏽	couple with heart woman man medium skin tone
👩🏽‍❤️‍👨🏾	couple with heart woman man medium skin tone medium-dark skin tone
👩🏽‍❤️‍👨🏿	couple with heart woman man medium skin tone dark skin tone
👩🏽‍❤️‍👩🏻	couple with heart woman woman medium skin tone light skin tone
👩🏽‍❤️‍👩🏼	couple with heart woman woman medium skin tone medium-light skin tone
👩🏽‍❤️‍👩🏽	couple with heart woman woman medium skin tone
👩🏽‍❤️‍👩🏾	couple with heart woman woman medium skin tone medium-dark skin tone
👩🏽‍❤️‍👩🏿	couple with heart woman woman medium skin tone dark skin tone
👩🏽‍❤️‍💋‍👨🏻	kiss woman man medium skin tone light skin tone
👩🏽‍❤️‍💋‍👨🏼	kiss woman man medium skin tone medium-light skin tone
👩🏽‍❤️‍💋‍👨🏽	kiss woman man medium skin tone
👩🏽‍❤️‍💋‍👨🏾	kiss woman man medium skin tone medium-dark skin tone
👩🏽‍❤️‍💋‍👨🏿	kiss woman man medium skin tone dark skin tone
👩🏽‍❤️‍💋‍👩🏻	kiss woman woman medium skin tone light skin tone
👩🏽‍❤️‍💋‍👩🏼	kiss woman woman medium skin tone medium-light skin tone
👩🏽‍❤️‍💋‍👩🏽	kiss woman woman medium skin tone
👩🏽‍❤️‍💋‍👩🏾	kiss woman woman medium skin tone medium-dark skin tone
👩🏽‍❤️‍💋‍👩🏿	kiss woman woman medium skin tone dark skin tone
👩🏽‍🌾	woman farmer medium skin tone
👩🏽‍🍳	woman cook medium skin tone
👩🏽‍🍼	woman feeding baby medium skin tone
👩🏽‍🎓	woman student medium skin tone
👩🏽‍🎤	woman singer medium skin tone
👩🏽‍🎨	woman artist medium skin tone
👩🏽‍🏫	woman teacher medium skin tone
👩🏽‍🏭	woman factory worker medium skin tone
👩🏽‍🐰‍👩🏻	women with bunny ears medium skin tone light skin tone
👩🏽‍🐰‍👩🏼	women with bunny ears medium skin tone medium-light skin tone
👩🏽‍🐰‍👩🏾	women with bunny ears medium skin tone medium-dark skin tone
👩🏽‍🐰‍👩🏿	women with bunny ears medium skin tone dark skin tone
👩🏽‍💻	woman technologist medium skin tone
👩🏽‍💼	woman office worker medium skin tone
👩🏽‍🔧	woman mechanic medium skin tone
👩🏽‍🔬	woman scientist medium skin tone
👩🏽‍🚀	woman astronaut medium skin tone
👩🏽‍🚒	woman firefighter medium skin tone
👩🏽‍🤝‍👨🏻	woman and man holding hands medium skin tone light skin tone
👩🏽‍🤝‍👨🏼	woman and man holding hands medium skin tone medium-light skin tone
👩🏽‍🤝‍👨🏾	woman and man holding hands medium skin tone medium-dark skin tone
👩🏽‍🤝‍👨🏿	woman and man holding hands medium skin tone dark skin tone
👩🏽‍🤝‍👩🏻	women holding hands medium skin tone light skin tone
👩🏽‍🤝‍👩🏼	women holding hands medium skin tone medium-light skin tone
👩🏽‍🤝‍👩🏾	women holding hands medium skin tone medium-dark skin tone
👩🏽‍🤝‍👩🏿	women holding hands medium skin tone dark skin tone
👩🏽‍🦯	woman with white cane medium skin tone
👩🏽‍🦯‍➡️	woman with white cane facing right medium skin tone
👩🏽‍🦰	woman medium skin tone red hair
👩🏽‍🦱	woman medium skin tone curly hair
👩🏽‍🦲	woman medium skin tone bald
👩🏽‍🦳	woman medium skin tone white hair
👩🏽‍🦼	woman in motorized wheelchair medium skin tone
👩🏽‍🦼‍➡️	woman in motorized wheelchair facing right medium skin tone
👩🏽‍🦽	woman in manual wheelchair medium skin tone
👩🏽‍🦽‍➡️	woman in manual wheelchair facing right medium skin tone
👩🏽‍🫯‍👩🏻	women wrestling medium skin tone light skin tone
👩🏽‍🫯‍👩🏼	women wrestling medium skin tone medium-light skin tone
👩🏽‍🫯‍👩🏾	women wrestling medium skin tone medium-dark skin tone
👩🏽‍🫯‍👩🏿	women wrestling medium skin tone dark skin tone
👩🏾	woman medium-dark skin tone
👩🏾‍⚕️	woman health worker medium-dark skin tone
👩🏾‍⚖️	woman judge medium-dark skin tone
👩🏾‍✈️	woman pilot medium-dark skin tone
👩🏾‍❤️‍👨🏻	couple with heart woman man medium-dark skin tone light skin tone
👩🏾‍❤️‍👨🏼	couple with heart woman man medium-dark skin tone medium-light skin tone
👩🏾‍❤️‍👨🏽	couple with heart woman man medium-dark skin tone medium skin tone
👩🏾‍❤️‍👨🏾	couple with heart woman man medium-dark skin tone
👩🏾‍❤️‍👨🏿	couple with heart woman man medium-dark skin tone dark skin tone
👩🏾‍❤️‍👩🏻	couple with heart woman woman medium-dark skin tone light skin tone
👩🏾‍❤️‍👩🏼	couple with heart woman woman medium-dark skin tone medium-light skin tone
👩🏾‍❤️‍👩🏽	couple with heart woman woman medium-dark skin tone medium skin tone
👩🏾‍❤️‍👩🏾	couple with heart woman woman medium-dark skin tone
👩🏾‍❤️‍👩🏿	couple with heart woman woman medium-dark skin tone dark skin tone
👩🏾‍❤️‍💋‍👨🏻	kiss woman man medium-dark skin tone light skin tone
👩🏾‍❤️‍💋‍👨🏼	kiss woman man medium-dark skin tone medium-light skin tone
👩🏾‍❤️‍💋‍👨🏽	kiss woman man medium-dark skin tone medium skin tone
👩🏾‍❤️‍💋‍👨🏾	kiss woman man medium-dark skin tone
👩🏾‍❤️‍💋‍👨🏿	kiss woman man medium-dark skin tone dark skin tone
👩🏾‍❤️‍💋‍👩🏻	kiss woman woman medium-dark skin tone light skin tone
👩🏾‍❤️‍💋‍👩🏼	kiss woman woman medium-dark skin tone medium-light skin tone
👩🏾‍❤️‍💋‍👩🏽	kiss woman woman medium-dark skin tone medium skin tone
👩🏾‍❤️‍💋‍👩🏾	kiss woman woman medium-dark skin tone
👩🏾‍❤️‍💋‍👩🏿	kiss woman woman medium-dark skin tone dark skin tone
👩🏾‍🌾	woman farmer medium-dark skin tone
👩🏾‍🍳	woman cook medium-dark skin tone
👩🏾‍🍼	woman feeding baby medium-dark skin tone
👩🏾‍🎓	woman student medium-dark skin tone
👩🏾‍🎤	woman singer medium-dark skin tone
👩🏾‍🎨	woman artist medium-dark skin tone
👩🏾‍🏫	woman teacher medium-dark skin tone
👩🏾‍🏭	woman factory worker medium-dark skin tone
👩🏾‍🐰‍👩🏻	women with bunny ears medium-dark skin tone light skin tone
👩🏾‍🐰‍👩🏼	women with bunny ears medium-dark skin tone medium-light skin tone
👩🏾‍🐰‍👩🏽	women with bunny ears medium-dark skin tone medium skin tone
👩🏾‍🐰‍👩🏿	women with bunny ears medium-dark skin tone dark skin tone
👩🏾‍💻	woman technologist medium-dark skin tone
👩🏾‍💼	woman office worker medium-dark skin tone
👩🏾‍🔧	woman mechanic medium-dark skin tone
👩🏾‍🔬	woman scientist medium-dark skin tone
👩🏾‍🚀	woman astronaut medium-dark skin tone
👩🏾‍🚒	woman firefighter medium-dark skin tone
👩🏾‍🤝‍👨🏻	woman and man holding hands medium-dark skin tone light skin tone
👩🏾‍🤝‍👨🏼	woman and man holding hands medium-dark skin tone medium-light skin tone
👩🏾‍🤝‍👨🏽	woman and man holding hands medium-dark skin tone medium skin tone
👩🏾‍🤝‍👨🏿	woman and man holding hands medium-dark skin tone dark skin tone
👩🏾‍🤝‍👩🏻	women holding hands medium-dark skin tone light skin tone
👩🏾‍🤝‍👩🏼	women holding hands medium-dark skin tone medium-light skin tone
👩🏾‍🤝‍👩🏽	women holding hands medium-dark skin tone medium skin tone
👩🏾‍🤝‍👩🏿	women holding hands medium-dark skin tone dark skin tone
👩🏾‍🦯	woman with white cane medium-dark skin tone
👩🏾‍🦯‍➡️	woman with white cane facing right medium-dark skin tone
👩🏾‍🦰	woman medium-dark skin tone red hair
👩🏾‍🦱	woman medium-dark skin tone curly hair
👩🏾‍🦲	woman medium-dark skin tone bald
👩🏾‍🦳	woman medium-dark skin tone white hair
👩🏾‍🦼	woman in motorized wheelchair medium-dark skin tone
👩🏾‍🦼‍➡️	woman in motorized wheelchair facing right medium-dark skin tone
👩🏾‍🦽	woman in manual wheelchair medium-dark skin tone
👩🏾‍🦽‍➡️	woman in manual wheelchair facing right medium-dark skin tone
👩🏾‍🫯‍👩🏻	women wrestling medium-dark skin tone light skin tone
👩🏾‍🫯‍👩🏼	women wrestling medium-dark skin tone medium-light skin tone
👩🏾‍🫯‍👩🏽	women wrestling medium-dark skin tone medium skin tone
👩🏾‍🫯‍👩🏿	women wrestling medium-dark skin tone dark skin tone
👩🏿	woman dark skin tone
👩🏿‍⚕️	woman health worker dark skin tone
👩🏿‍⚖️	woman judge dark skin tone
👩🏿‍✈️	woman pilot dark skin tone
👩🏿‍❤️‍👨🏻	couple with heart woman man dark skin tone light skin tone
👩🏿‍❤️‍👨🏼	couple with heart woman man dark skin tone medium-light skin tone
👩🏿‍❤️‍👨🏽	couple with heart woman man dark skin tone medium skin tone
👩🏿‍❤️‍👨🏾	couple with heart woman man dark skin tone medium-dark skin tone
👩🏿‍❤️‍👨🏿	couple with heart woman man dark skin tone
👩🏿‍❤️‍👩🏻	couple with heart woman woman dark skin tone light skin tone
👩🏿‍❤️‍👩🏼	couple with heart woman woman dark skin tone medium-light skin tone
👩🏿‍❤️‍👩🏽	couple with heart woman woman dark skin tone medium skin tone
👩🏿‍❤️‍👩🏾	couple with heart woman woman dark skin tone medium-dark skin tone
👩🏿‍❤️‍👩🏿	couple with heart woman woman dark skin tone
👩🏿‍❤️‍💋‍👨🏻	kiss woman man dark skin tone light skin tone
👩🏿‍❤️‍💋‍👨🏼	kiss woman man dark skin tone medium-light skin tone
👩🏿‍❤️‍💋‍👨🏽	kiss woman man dark skin tone medium skin tone
👩🏿‍❤️‍💋‍👨🏾	kiss woman man dark skin tone medium-dark skin tone
👩🏿‍❤️‍💋‍👨🏿	kiss woman man dark skin tone
👩🏿‍❤️‍💋‍👩🏻	kiss woman woman dark skin tone light skin tone
👩🏿‍❤️‍💋‍👩🏼	kiss woman woman dark skin tone medium-light skin tone
👩🏿‍❤️‍💋‍👩🏽	kiss woman woman dark skin tone medium skin tone
👩🏿‍❤️‍💋‍👩🏾	kiss woman woman dark skin tone medium-dark skin tone
👩🏿‍❤️‍💋‍👩🏿	kiss woman woman dark skin tone
👩🏿‍🌾	woman farmer dark skin tone
👩🏿‍🍳	woman cook dark skin tone
👩🏿‍🍼	woman feeding baby dark skin tone
👩🏿‍🎓	woman student dark skin tone
👩🏿‍🎤	woman singer dark skin tone
👩🏿‍🎨	woman artist dark skin tone
👩🏿‍🏫	woman teacher dark skin tone
👩🏿‍🏭	woman factory worker dark skin tone
👩🏿‍🐰‍👩🏻	women with bunny ears dark skin tone light skin tone
👩🏿‍🐰‍👩🏼	women with bunny ears dark skin tone medium-light skin tone
👩🏿‍🐰‍👩🏽	women with bunny ears dark skin tone medium skin tone
👩🏿‍🐰‍👩🏾	women with bunny ears dark skin tone medium-dark skin tone
👩🏿‍💻	woman technologist dark skin tone
👩🏿‍💼	woman office worker dark skin tone
👩🏿‍🔧	woman mechanic dark skin tone
👩🏿‍🔬	woman scientist dark skin tone
👩🏿‍🚀	woman astronaut dark skin tone
👩🏿‍🚒	woman firefighter dark skin tone
👩🏿‍🤝‍👨🏻	woman and man holding hands dark skin tone light skin tone
👩🏿‍🤝‍👨🏼	woman and man holding hands dark skin tone medium-light skin tone
👩🏿‍🤝‍👨🏽	woman and man holding hands dark skin tone medium skin tone
👩🏿‍🤝‍👨🏾	woman and man holding hands dark skin tone medium-dark skin tone
👩🏿‍🤝‍👩🏻	women holding hands dark skin tone light skin tone
👩🏿‍🤝‍👩🏼	women holding hands dark skin tone medium-light skin tone
👩🏿‍🤝‍👩🏽	women holding hands dark skin tone medium skin tone
👩🏿‍🤝‍👩🏾	women holding hands dark skin tone medium-dark skin tone
👩🏿‍🦯	woman with white cane dark skin tone
""",
        """👩🏿‍🦯‍➡️	woman with white cane facing right dark skin tone
👩🏿‍🦰	woman dark skin tone red hair
👩🏿‍🦱	woman dark skin tone curly hair
👩🏿‍🦲	woman dark skin tone bald
👩🏿‍🦳	woman dark skin tone white hair
👩🏿‍🦼	woman in motorized wheelchair dark skin tone
👩🏿‍🦼‍➡️	woman in motorized wheelchair facing right dark skin tone
👩🏿‍🦽	woman in manual wheelchair dark skin tone
👩🏿‍🦽‍➡️	woman in manual wheelchair facing right dark skin tone
👩🏿‍🫯‍👩🏻	women wrestling dark skin tone light skin tone
👩🏿‍🫯‍👩🏼	women wrestling dark skin tone medium-light skin tone
👩🏿‍🫯‍👩🏽	women wrestling dark skin tone medium skin tone
👩🏿‍🫯‍👩🏾	women wrestling dark skin tone medium-dark skin tone
👪	family
👫	woman and man holding hands	couple
👫🏻	woman and man holding hands light skin tone
👫🏼	woman and man holding hands medium-light skin tone
👫🏽	woman and man holding hands medium skin tone
👫🏾	woman and man holding hands medium-dark skin tone
👫🏿	woman and man holding hands dark skin tone
👬	men holding hands	two men holding hands
👬🏻	men holding hands light skin tone
👬🏼	men holding hands medium-light skin tone
👬🏽	men holding hands medium skin tone
👬🏾	men holding hands medium-dark skin tone
👬🏿	men holding hands dark skin tone
👭	women holding hands	two women holding hands
👭🏻	women holding hands light skin tone
👭🏼	women holding hands medium-light skin tone
👭🏽	women holding hands medium skin tone
👭🏾	women holding hands medium-dark skin tone
👭🏿	women holding hands dark skin tone
👮	police officer	cop
👮‍♀️	woman police officer	policewoman
👮‍♂️	man police officer	policeman
👮🏻	police officer light skin tone
👮🏻‍♀️	woman police officer light skin tone
👮🏻‍♂️	man police officer light skin tone
👮🏼	police officer medium-light skin tone
👮🏼‍♀️	woman police officer medium-light skin tone
👮🏼‍♂️	man police officer medium-light skin tone
👮🏽	police officer medium skin tone
👮🏽‍♀️	woman police officer medium skin tone
👮🏽‍♂️	man police officer medium skin tone
👮🏾	police officer medium-dark skin tone
👮🏾‍♀️	woman police officer medium-dark skin tone
👮🏾‍♂️	man police officer medium-dark skin tone
👮🏿	police officer dark skin tone
👮🏿‍♀️	woman police officer dark skin tone
👮🏿‍♂️	man police officer dark skin tone
👯	people with bunny ears	dancers
👯‍♀️	women with bunny ears	dancing women
👯‍♂️	men with bunny ears	dancing men
👯🏻	people with bunny ears light skin tone
👯🏻‍♀️	women with bunny ears light skin tone
👯🏻‍♂️	men with bunny ears light skin tone
👯🏼	people with bunny ears medium-light skin tone
👯🏼‍♀️	women with bunny ears medium-light skin tone
👯🏼‍♂️	men with bunny ears medium-light skin tone
👯🏽	people with bunny ears medium skin tone
👯🏽‍♀️	women with bunny ears medium skin tone
👯🏽‍♂️	men with bunny ears medium skin tone
👯🏾	people with bunny ears medium-dark skin tone
👯🏾‍♀️	women with bunny ears medium-dark skin tone
👯🏾‍♂️	men with bunny ears medium-dark skin tone
👯🏿	people with bunny ears dark skin tone
👯🏿‍♀️	women with bunny ears dark skin tone
👯🏿‍♂️	men with bunny ears dark skin tone
👰	person with veil
👰‍♀️	woman with veil	bride with veil
👰‍♂️	man with veil
👰🏻	person with veil light skin tone
👰🏻‍♀️	woman with veil light skin tone
👰🏻‍♂️	man with veil light skin tone
👰🏼	person with veil medium-light skin tone
👰🏼‍♀️	woman with veil medium-light skin tone
👰🏼‍♂️	man with veil medium-light skin tone
👰🏽	person with veil medium skin tone
👰🏽‍♀️	woman with veil medium skin tone
👰🏽‍♂️	man with veil medium skin tone
👰🏾	person with veil medium-dark skin tone
👰🏾‍♀️	woman with veil medium-dark skin tone
👰🏾‍♂️	man with veil medium-dark skin tone
👰🏿	person with veil dark skin tone
👰🏿‍♀️	woman with veil dark skin tone
👰🏿‍♂️	man with veil dark skin tone
👱	person blond hair	blond haired person person with blond hair
👱‍♀️	woman blond hair	blonde woman blond haired woman
👱‍♂️	man blond hair	blond haired man
👱🏻	person light skin tone blond hair
👱🏻‍♀️	woman light skin tone blond hair
👱🏻‍♂️	man light skin tone blond hair
👱🏼	person medium-light skin tone blond hair
👱🏼‍♀️	woman medium-light skin tone blond hair
👱🏼‍♂️	man medium-light skin tone blond hair
👱🏽	person medium skin tone blond hair
👱🏽‍♀️	woman medium skin tone blond hair
👱🏽‍♂️	man medium skin tone blond hair
👱🏾	person medium-dark skin tone blond hair
👱🏾‍♀️	woman medium-dark skin tone blond hair
👱🏾‍♂️	man medium-dark skin tone blond hair
👱🏿	person dark skin tone blond hair
👱🏿‍♀️	woman dark skin tone blond hair
👱🏿‍♂️	man dark skin tone blond hair
👲	person with skullcap	man with gua pi mao
👲🏻	person with skullcap light skin tone
👲🏼	person with skullcap medium-light skin tone
👲🏽	person with skullcap medium skin tone
👲🏾	person with skullcap medium-dark skin tone
👲🏿	person with skullcap dark skin tone
👳	person wearing turban	person with turban
👳‍♀️	woman wearing turban	woman with turban
👳‍♂️	man wearing turban	man with turban
👳🏻	person wearing turban light skin tone
👳🏻‍♀️	woman wearing turban light skin tone
👳🏻‍♂️	man wearing turban light skin tone
👳🏼	person wearing turban medium-light skin tone
👳🏼‍♀️	woman wearing turban medium-light skin tone
👳🏼‍♂️	man wearing turban medium-light skin tone
👳🏽	person wearing turban medium skin tone
👳🏽‍♀️	woman wearing turban medium skin tone
👳🏽‍♂️	man wearing turban medium skin tone
👳🏾	person wearing turban medium-dark skin tone
👳🏾‍♀️	woman wearing turban medium-dark skin tone
👳🏾‍♂️	man wearing turban medium-dark skin tone
👳🏿	person wearing turban dark skin tone
👳🏿‍♀️	woman wearing turban dark skin tone
👳🏿‍♂️	man wearing turban dark skin tone
👴	old man	older man
👴🏻	old man light skin tone
👴🏼	old man medium-light skin tone
👴🏽	old man medium skin tone
👴🏾	old man medium-dark skin tone
👴🏿	old man dark skin tone
👵	old woman	older woman
👵🏻	old woman light skin tone
👵🏼	old woman medium-light skin tone
👵🏽	old woman medium skin tone
👵🏾	old woman medium-dark skin tone
👵🏿	old woman dark skin tone
👶	baby
👶🏻	baby light skin tone
👶🏼	baby medium-light skin tone
👶🏽	baby medium skin tone
👶🏾	baby medium-dark skin tone
👶🏿	baby dark skin tone
👷	construction worker
👷‍♀️	woman construction worker	construction worker woman
👷‍♂️	man construction worker	construction worker man
👷🏻	construction worker light skin tone
👷🏻‍♀️	woman construction worker light skin tone
👷🏻‍♂️	man construction worker light skin tone
👷🏼	construction worker medium-light skin tone
👷🏼‍♀️	woman construction worker medium-light skin tone
👷🏼‍♂️	man construction worker medium-light skin tone
👷🏽	construction worker medium skin tone
👷🏽‍♀️	woman construction worker medium skin tone
👷🏽‍♂️	man construction worker medium skin tone
👷🏾	construction worker medium-dark skin tone
👷🏾‍♀️	woman construction worker medium-dark skin tone
👷🏾‍♂️	man construction worker medium-dark skin tone
👷🏿	construction worker dark skin tone
👷🏿‍♀️	woman construction worker dark skin tone
👷🏿‍♂️	man construction worker dark skin tone
👸	princess
👸🏻	princess light skin tone
👸🏼	princess medium-light skin tone
👸🏽	princess medium skin tone
👸🏾	princess medium-dark skin tone
👸🏿	princess dark skin tone
👼	baby angel	angel
👼🏻	baby angel light skin tone
👼🏼	baby angel medium-light skin tone
👼🏽	baby angel medium skin tone
👼🏾	baby angel medium-dark skin tone
👼🏿	baby angel dark skin tone
💁	person tipping hand	tipping hand person information desk person
💁‍♀️	woman tipping hand	sassy woman tipping hand woman
💁‍♂️	man tipping hand	sassy man tipping hand man
💁🏻	person tipping hand light skin tone
💁🏻‍♀️	woman tipping hand light skin tone
💁🏻‍♂️	man tipping hand light skin tone
💁🏼	person tipping hand medium-light skin tone
💁🏼‍♀️	woman tipping hand medium-light skin tone
💁🏼‍♂️	man tipping hand medium-light skin tone
💁🏽	person tipping hand medium skin tone
💁🏽‍♀️	woman tipping hand medium skin tone
💁🏽‍♂️	man tipping hand medium skin tone
💁🏾	person tipping hand medium-dark skin tone
💁🏾‍♀️	woman tipping hand medium-dark skin tone
💁🏾‍♂️	man tipping hand medium-dark skin tone
💁🏿	person tipping hand dark skin tone
💁🏿‍♀️	woman tipping hand dark skin tone
💁🏿‍♂️	man tipping hand dark skin tone
💂	guard
💂‍♀️	woman guard	guardswoman
💂‍♂️	man guard	guardsman
💂🏻	guard light skin tone
💂🏻‍♀️	woman guard light skin tone
💂🏻‍♂️	man guard light skin tone
💂🏼	guard medium-light skin tone
💂🏼‍♀️	woman guard medium-light skin tone
💂🏼‍♂️	man guard medium-light skin tone
💂🏽	guard medium skin tone
💂🏽‍♀️	woman guard medium skin tone
💂🏽‍♂️	man guard medium skin tone
💂🏾	guard medium-dark skin tone
💂🏾‍♀️	woman guard medium-dark skin tone
💂🏾‍♂️	man guard medium-dark skin tone
💂🏿	guard dark skin tone
💂🏿‍♀️	woman guard dark skin tone
💂🏿‍♂️	man guard dark skin tone
💃	woman dancing	dancer
💃🏻	woman dancing light skin tone
💃🏼	woman dancing medium-light skin tone
💃🏽	woman dancing medium skin tone
💃🏾	woman dancing medium-dark skin tone
💃🏿	woman dancing dark skin tone
💅	nail polish	nail care
💅🏻	nail polish light skin tone
💅🏼	nail polish medium-light skin tone
💅🏽	nail polish medium skin tone
💅🏾	nail polish medium-dark skin tone
💅🏿	nail polish dark skin tone
💆	person getting massage	massage
💆‍♀️	woman getting massage	massage woman
💆‍♂️	man getting massage	massage man
💆🏻	person getting massage light skin tone
💆🏻‍♀️	woman getting massage light skin tone
💆🏻‍♂️	man getting massage light skin tone
💆🏼	person getting massage medium-light skin tone
💆🏼‍♀️	woman getting massage medium-light skin tone
💆🏼‍♂️	man getting massage medium-light skin tone
💆🏽	person getting massage medium skin tone
💆🏽‍♀️	woman getting massage medium skin tone
💆🏽‍♂️	man getting massage medium skin tone
💆🏾	person getting massage medium-dark skin tone
💆🏾‍♀️	woman getting massage medium-dark skin tone
💆🏾‍♂️	man getting massage medium-dark skin tone
💆🏿	person getting massage dark skin tone
💆🏿‍♀️	woman getting massage dark skin tone
💆🏿‍♂️	man getting massage dark skin tone
💇	person getting haircut	haircut
💇‍♀️	woman getting haircut	haircut woman
💇‍♂️	man getting haircut	haircut man
💇🏻	person getting haircut light skin tone
💇🏻‍♀️	woman getting haircut light skin tone
💇🏻‍♂️	man getting haircut light skin tone
💇🏼	person getting haircut medium-light skin tone
💇🏼‍♀️	woman getting haircut medium-light skin tone
💇🏼‍♂️	man getting haircut medium-light skin tone
💇🏽	person getting haircut medium skin tone
💇🏽‍♀️	woman getting haircut medium skin tone
💇🏽‍♂️	man getting haircut medium skin tone
💇🏾	person getting haircut medium-dark skin tone
💇🏾‍♀️	woman getting haircut medium-dark skin tone
💇🏾‍♂️	man getting haircut medium-dark skin tone
💇🏿	person getting haircut dark skin tone
💇🏿‍♀️	woman getting haircut dark skin tone
💇🏿‍♂️	man getting haircut dark skin tone
💏	kiss	couplekiss
💏🏻	kiss light skin tone
💏🏼	kiss medium-light skin tone
💏🏽	kiss medium skin tone
💏🏾	kiss medium-dark skin tone
💏🏿	kiss dark skin tone
💑	couple with heart
💑🏻	couple with heart light skin tone
💑🏼	couple with heart medium-light skin tone
💑🏽	couple with heart medium skin tone
💑🏾	couple with heart medium-dark skin tone
💑🏿	couple with heart dark skin tone
💪	flexed biceps	muscle
💪🏻	flexed biceps light skin tone
💪🏼	flexed biceps medium-light skin tone
💪🏽	flexed biceps medium skin tone
💪🏾	flexed biceps medium-dark skin tone
💪🏿	flexed biceps dark skin tone
📬	open mailbox with raised flag	mailbox with mail
🕴️	person in suit levitating	business suit levitating man in business suit levitating
🕴🏻	person in suit levitating light skin tone
🕴🏼	person in suit levitating medium-light skin tone
🕴🏽	person in suit levitating medium skin tone
🕴🏾	person in suit levitating medium-dark skin tone
🕴🏿	person in suit levitating dark skin tone
🕵️	detective	sleuth or spy
🕵️‍♀️	woman detective	female detective
🕵️‍♂️	man detective	male detective
🕵🏻	detective light skin tone
🕵🏻‍♀️	woman detective light skin tone
🕵🏻‍♂️	man detective light skin tone
🕵🏼	detective medium-light skin tone
🕵🏼‍♀️	woman detective medium-light skin tone
🕵🏼‍♂️	man detective medium-light skin tone
🕵🏽	detective medium skin tone
🕵🏽‍♀️	woman detective medium skin tone
🕵🏽‍♂️	man detective medium skin tone
🕵🏾	detective medium-dark skin tone
🕵🏾‍♀️	woman detective medium-dark skin tone
🕵🏾‍♂️	man detective medium-dark skin tone
🕵🏿	detective dark skin tone
🕵🏿‍♀️	woman detective dark skin tone
🕵🏿‍♂️	man detective dark skin tone
🕺	man dancing
🕺🏻	man dancing light skin tone
🕺🏼	man dancing medium-light skin tone
🕺🏽	man dancing medium skin tone
🕺🏾	man dancing medium-dark skin tone
🕺🏿	man dancing dark skin tone
🖐️	hand with fingers splayed	raised hand with fingers splayed
🖐🏻	hand with fingers splayed light skin tone
🖐🏼	hand with fingers splayed medium-light skin tone
🖐🏽	hand with fingers splayed medium skin tone
🖐🏾	hand with fingers splayed medium-dark skin tone
🖐🏿	hand with fingers splayed dark skin tone
🖕	middle finger	fu reversed hand with middle finger extended
🖕🏻	middle finger light skin tone
🖕🏼	middle finger medium-light skin tone
🖕🏽	middle finger medium skin tone
🖕🏾	middle finger medium-dark skin tone
🖕🏿	middle finger dark skin tone
🖖	vulcan salute	raised hand with part between middle and ring fingers
🖖🏻	vulcan salute light skin tone
🖖🏼	vulcan salute medium-light skin tone
🖖🏽	vulcan salute medium skin tone
🖖🏾	vulcan salute medium-dark skin tone
🖖🏿	vulcan salute dark skin tone
🗣️	speaking head	speaking head in silhouette
😘	face blowing a kiss	kissing heart
🙅	person gesturing no	no good
🙅‍♀️	woman gesturing no	ng woman no good woman
🙅‍♂️	man gesturing no	no good man ng man
🙅🏻	person gesturing no light skin tone
🙅🏻‍♀️	woman gesturing no light skin tone
🙅🏻‍♂️	man gesturing no light skin tone
🙅🏼	person gesturing no medium-light skin tone
🙅🏼‍♀️	woman gesturing no medium-light skin tone
🙅🏼‍♂️	man gesturing no medium-light skin tone
🙅🏽	person gesturing no medium skin tone
🙅🏽‍♀️	woman gesturing no medium skin tone
🙅🏽‍♂️	man gesturing no medium skin tone
🙅🏾	person gesturing no medium-dark skin tone
🙅🏾‍♀️	woman gesturing no medium-dark skin tone
🙅🏾‍♂️	man gesturing no medium-dark skin tone
🙅🏿	person gesturing no dark skin tone
🙅🏿‍♀️	woman gesturing no dark skin tone
🙅🏿‍♂️	man gesturing no dark skin tone
🙆	person gesturing ok	ok person
🙆‍♀️	woman gesturing ok	ok woman
🙆‍♂️	man gesturing ok	ok man
🙆🏻	person gesturing ok light skin tone
🙆🏻‍♀️	woman gesturing ok light skin tone
🙆🏻‍♂️	man gesturing ok light skin tone
🙆🏼	person gesturing ok medium-light skin tone
🙆🏼‍♀️	woman gesturing ok medium-light skin tone
🙆🏼‍♂️	man gesturing ok medium-light skin tone
🙆🏽	person gesturing ok medium skin tone
🙆🏽‍♀️	woman gesturing ok medium skin tone
🙆🏽‍♂️	man gesturing ok medium skin tone
🙆🏾	person gesturing ok medium-dark skin tone
🙆🏾‍♀️	woman gesturing ok medium-dark skin tone
🙆🏾‍♂️	man gesturing ok medium-dark skin tone
🙆🏿	person gesturing ok dark skin tone
🙆🏿‍♀️	woman gesturing ok dark skin tone
🙆🏿‍♂️	man gesturing ok dark skin tone
🙇	person bowing	bow
🙇‍♀️	woman bowing	bowing woman
🙇‍♂️	man bowing	bowing man
🙇🏻	person bowing light skin tone
🙇🏻‍♀️	woman bowing light skin tone
🙇🏻‍♂️	man bowing light skin tone
🙇🏼	person bowing medium-light skin tone
🙇🏼‍♀️	woman bowing medium-light skin tone
🙇🏼‍♂️	man bowing medium-light skin tone
🙇🏽	person bowing medium skin tone
🙇🏽‍♀️	woman bowing medium skin tone
🙇🏽‍♂️	man bowing medium skin tone
🙇🏾	person bowing medium-dark skin tone
🙇🏾‍♀️	woman bowing medium-dark skin tone
🙇🏾‍♂️	man bowing medium-dark skin tone
🙇🏿	person bowing dark skin tone
🙇🏿‍♀️	woman bowing dark skin tone
🙇🏿‍♂️	man bowing dark skin tone
🙋	person raising hand	raising hand
🙋‍♀️	woman raising hand	raising hand woman
🙋‍♂️	man raising hand	raising hand man
🙋🏻	person raising hand light skin tone
🙋🏻‍♀️	woman raising hand light skin tone
🙋🏻‍♂️	man raising hand light skin tone
🙋🏼	person raising hand medium-light skin tone
🙋🏼‍♀️	woman raising hand medium-light skin tone
🙋🏼‍♂️	man raising hand medium-light skin tone
🙋🏽	person raising hand medium skin tone
🙋🏽‍♀️	woman raising hand medium skin tone
🙋🏽‍♂️	man raising hand medium skin tone
🙋🏾	person raising hand medium-dark skin tone
🙋🏾‍♀️	woman raising hand medium-dark skin tone
🙋🏾‍♂️	man raising hand medium-dark skin tone
🙋🏿	person raising hand dark skin tone
🙋🏿‍♀️	woman raising hand dark skin tone
🙋🏿‍♂️	man raising hand dark skin tone
🙌	raising hands	raised hands
🙌🏻	raising hands light skin tone
🙌🏼	raising hands medium-light skin tone
🙌🏽	raising hands medium skin tone
🙌🏾	raising hands medium-dark skin tone
🙌🏿	raising hands dark skin tone
🙍	person frowning	frowning person
🙍‍♀️	woman frowning	frowning woman
🙍‍♂️	man frowning	frowning man
🙍🏻	person frowning light skin tone
🙍🏻‍♀️	woman frowning light skin tone
🙍🏻‍♂️	man frowning light skin tone
🙍🏼	person frowning medium-light skin tone
🙍🏼‍♀️	woman frowning medium-light skin tone
🙍🏼‍♂️	man frowning medium-light skin tone
🙍🏽	person frowning medium skin tone
🙍🏽‍♀️	woman frowning medium skin tone
🙍🏽‍♂️	man frowning medium skin tone
🙍🏾	person frowning medium-dark skin tone
🙍🏾‍♀️	woman frowning medium-dark skin tone
🙍🏾‍♂️	man frowning medium-dark skin tone
🙍🏿	person frowning dark skin tone
🙍🏿‍♀️	woman frowning dark skin tone
🙍🏿‍♂️	man frowning dark skin tone
🙎	person pouting	pouting face person with pouting face
🙎‍♀️	woman pouting	pouting woman
🙎‍♂️	man pouting	pouting man
🙎🏻	person pouting light skin tone
🙎🏻‍♀️	woman pouting light skin tone
🙎🏻‍♂️	man pouting light skin tone
🙎🏼	person pouting medium-light skin tone
🙎🏼‍♀️	woman pouting medium-light skin tone
🙎🏼‍♂️	man pouting medium-light skin tone
🙎🏽	person pouting medium skin tone
🙎🏽‍♀️	woman pouting medium skin tone
🙎🏽‍♂️	man pouting medium skin tone
🙎🏾	person pouting medium-dark skin tone
🙎🏾‍♀️	woman pouting medium-dark skin tone
🙎🏾‍♂️	man pouting medium-dark skin tone
🙎🏿	person pouting dark skin tone
🙎🏿‍♀️	woman pouting dark skin tone
🙎🏿‍♂️	man pouting dark skin tone
🙏	folded hands	pray
🙏🏻	folded hands light skin tone
🙏🏼	folded hands medium-light skin tone
🙏🏽	folded hands medium skin tone
🙏🏾	folded hands medium-dark skin tone
🙏🏿	folded hands dark skin tone
🚓	police car
🚔	oncoming police car
🚣	person rowing boat	rowboat
🚣‍♀️	woman rowing boat	rowing woman
🚣‍♂️	man rowing boat	rowing man
🚣🏻	person rowing boat light skin tone
🚣🏻‍♀️	woman rowing boat light skin tone
🚣🏻‍♂️	man rowing boat light skin tone
🚣🏼	person rowing boat medium-light skin tone
🚣🏼‍♀️	woman rowing boat medium-light skin tone
🚣🏼‍♂️	man rowing boat medium-light skin tone
🚣🏽	person rowing boat medium skin tone
🚣🏽‍♀️	woman rowing boat medium skin tone
🚣🏽‍♂️	man rowing boat medium skin tone
🚣🏾	person rowing boat medium-dark skin tone
🚣🏾‍♀️	woman rowing boat medium-dark skin tone
🚣🏾‍♂️	man rowing boat medium-dark skin tone
🚣🏿	person rowing boat dark skin tone
🚣🏿‍♀️	woman rowing boat dark skin tone
🚣🏿‍♂️	man rowing boat dark skin tone
🚨	police car light	rotating light
🚴	person biking	bicyclist
🚴‍♀️	woman biking	biking woman
🚴‍♂️	man biking	biking man
🚴🏻	person biking light skin tone
🚴🏻‍♀️	woman biking light skin tone
🚴🏻‍♂️	man biking light skin tone
🚴🏼	person biking medium-light skin tone
🚴🏼‍♀️	woman biking medium-light skin tone
🚴🏼‍♂️	man biking medium-light skin tone
🚴🏽	person biking medium skin tone
🚴🏽‍♀️	woman biking medium skin tone
🚴🏽‍♂️	man biking medium skin tone
🚴🏾	person biking medium-dark skin tone
🚴🏾‍♀️	woman biking medium-dark skin tone
🚴🏾‍♂️	man biking medium-dark skin tone
🚴🏿	person biking dark skin tone
🚴🏿‍♀️	woman biking dark skin tone
🚴🏿‍♂️	man biking dark skin tone
🚵	person mountain biking	mountain bicyclist
🚵‍♀️	woman mountain biking	mountain biking woman
🚵‍♂️	man mountain biking	mountain biking man
🚵🏻	person mountain biking light skin tone
🚵🏻‍♀️	woman mountain biking light skin tone
🚵🏻‍♂️	man mountain biking light skin tone
🚵🏼	person mountain biking medium-light skin tone
🚵🏼‍♀️	woman mountain biking medium-light skin tone
🚵🏼‍♂️	man mountain biking medium-light skin tone
🚵🏽	person mountain biking medium skin tone
🚵🏽‍♀️	woman mountain biking medium skin tone
🚵🏽‍♂️	man mountain biking medium skin tone
🚵🏾	person mountain biking medium-dark skin tone
🚵🏾‍♀️	woman mountain biking medium-dark skin tone
🚵🏾‍♂️	man mountain biking medium-dark skin tone
🚵🏿	person mountain biking dark skin tone
🚵🏿‍♀️	woman mountain biking dark skin tone
🚵🏿‍♂️	man mountain biking dark skin tone
🚶	person walking	walking
🚶‍♀️	woman walking	walking woman
🚶‍♀️‍➡️	woman walking facing right
🚶‍♂️	man walking	walking man
🚶‍♂️‍➡️	man walking facing right
🚶‍➡️	person walking facing right
🚶🏻	person walking light skin tone
🚶🏻‍♀️	woman walking light skin tone
🚶🏻‍♀️‍➡️	woman walking facing right light skin tone
🚶🏻‍♂️	man walking light skin tone
🚶🏻‍♂️‍➡️	man walking facing right light skin tone
🚶🏻‍➡️	person walking facing right light skin tone
🚶🏼	person walking medium-light skin tone
🚶🏼‍♀️	woman walking medium-light skin tone
🚶🏼‍♀️‍➡️	woman walking facing right medium-light skin tone
🚶🏼‍♂️	man walking medium-light skin tone
🚶🏼‍♂️‍➡️	man walking facing right medium-light skin tone
🚶🏼‍➡️	person walking facing right medium-light skin tone
🚶🏽	person walking medium skin tone
🚶🏽‍♀️	woman walking medium skin tone
🚶🏽‍♀️‍➡️	woman walking facing right medium skin tone
🚶🏽‍♂️	man walking medium skin tone
🚶🏽‍♂️‍➡️	man walking facing right medium skin tone
🚶🏽‍➡️	person walking facing right medium skin tone
🚶🏾	person walking medium-dark skin tone
🚶🏾‍♀️	woman walking medium-dark skin tone
🚶🏾‍♀️‍➡️	woman walking facing right medium-dark skin tone
🚶🏾‍♂️	man walking medium-dark skin tone
🚶🏾‍♂️‍➡️	man walking facing right medium-dark skin tone
🚶🏾‍➡️	person walking facing right medium-dark skin tone
🚶🏿	person walking dark skin tone
🚶🏿‍♀️	woman walking dark skin tone
🚶🏿‍♀️‍➡️	woman walking facing right dark skin tone
🚶🏿‍♂️	man walking dark skin tone
🚶🏿‍♂️‍➡️	man walking facing right dark skin tone
🚶🏿‍➡️	person walking facing right dark skin tone
🚹	men’s room	mens mens room
🚺	women’s room	womens womens room
🛀	person taking bath	bath
🛀🏻	person taking bath light skin tone
🛀🏼	person taking bath medium-light skin tone
🛀🏽	person taking bath medium skin tone
🛀🏾	person taking bath medium-dark skin tone
🛀🏿	person taking bath dark skin tone
🛌	person in bed	sleeping bed sleeping accommodation
🛌🏻	person in bed light skin tone
🛌🏼	person in bed medium-light skin tone
🛌🏽	person in bed medium skin tone
🛌🏾	person in bed medium-dark skin tone
🛌🏿	person in bed dark skin tone
🛼	roller skate
🤌	pinched fingers
🤌🏻	pinched fingers light skin tone
🤌🏼	pinched fingers medium-light skin tone
🤌🏽	pinched fingers medium skin tone
🤌🏾	pinched fingers medium-dark skin tone
🤌🏿	pinched fingers dark skin tone
🤏	pinching hand
🤏🏻	pinching hand light skin tone
🤏🏼	pinching hand medium-light skin tone
🤏🏽	pinching hand medium skin tone
🤏🏾	pinching hand medium-dark skin tone
🤏🏿	pinching hand dark skin tone
🤘	sign of the horns	metal
🤘🏻	sign of the horns light skin tone
🤘🏼	sign of the horns medium-light skin tone
🤘🏽	sign of the horns medium skin tone
🤘🏾	sign of the horns medium-dark skin tone
🤘🏿	sign of the horns dark skin tone
🤙	call me hand
🤙🏻	call me hand light skin tone
🤙🏼	call me hand medium-light skin tone
🤙🏽	call me hand medium skin tone
🤙🏾	call me hand medium-dark skin tone
🤙🏿	call me hand dark skin tone
🤚	raised back of hand
🤚🏻	raised back of hand light skin tone
🤚🏼	raised back of hand medium-light skin tone
🤚🏽	raised back of hand medium skin tone
🤚🏾	raised back of hand medium-dark skin tone
🤚🏿	raised back of hand dark skin tone
🤛	left-facing fist	fist left left facing fist
🤛🏻	left-facing fist light skin tone
🤛🏼	left-facing fist medium-light skin tone
🤛🏽	left-facing fist medium skin tone
🤛🏾	left-facing fist medium-dark skin tone
🤛🏿	left-facing fist dark skin tone
🤜	right-facing fist	fist right right facing fist
🤜🏻	right-facing fist light skin tone
🤜🏼	right-facing fist medium-light skin tone
🤜🏽	right-facing fist medium skin tone
🤜🏾	right-facing fist medium-dark skin tone
🤜🏿	right-facing fist dark skin tone
🤝	handshake
🤝🏻	handshake light skin tone
🤝🏼	handshake medium-light skin tone
🤝🏽	handshake medium skin tone
🤝🏾	handshake medium-dark skin tone
🤝🏿	handshake dark skin tone
🤞	crossed fingers
🤞🏻	crossed fingers light skin tone
🤞🏼	crossed fingers medium-light skin tone
🤞🏽	crossed fingers medium skin tone
🤞🏾	crossed fingers medium-dark skin tone
🤞🏿	crossed fingers dark skin tone
🤟	love-you gesture	love you gesture
🤟🏻	love-you gesture light skin tone
🤟🏼	love-you gesture medium-light skin tone
🤟🏽	love-you gesture medium skin tone
🤟🏾	love-you gesture medium-dark skin tone
🤟🏿	love-you gesture dark skin tone
🤦	person facepalming	facepalm
🤦‍♀️	woman facepalming
🤦‍♂️	man facepalming
🤦🏻	person facepalming light skin tone
🤦🏻‍♀️	woman facepalming light skin tone
🤦🏻‍♂️	man facepalming light skin tone
🤦🏼	person facepalming medium-light skin tone
🤦🏼‍♀️	woman facepalming medium-light skin tone
🤦🏼‍♂️	man facepalming medium-light skin tone
🤦🏽	person facepalming medium skin tone
🤦🏽‍♀️	woman facepalming medium skin tone
🤦🏽‍♂️	man facepalming medium skin tone
🤦🏾	person facepalming medium-dark skin tone
🤦🏾‍♀️	woman facepalming medium-dark skin tone
""",
        """🤦🏾‍♂️	man facepalming medium-dark skin tone
🤦🏿	person facepalming dark skin tone
🤦🏿‍♀️	woman facepalming dark skin tone
🤦🏿‍♂️	man facepalming dark skin tone
🤰	pregnant woman
🤰🏻	pregnant woman light skin tone
🤰🏼	pregnant woman medium-light skin tone
🤰🏽	pregnant woman medium skin tone
🤰🏾	pregnant woman medium-dark skin tone
🤰🏿	pregnant woman dark skin tone
🤱	breast-feeding	breast feeding
🤱🏻	breast-feeding light skin tone
🤱🏼	breast-feeding medium-light skin tone
🤱🏽	breast-feeding medium skin tone
🤱🏾	breast-feeding medium-dark skin tone
🤱🏿	breast-feeding dark skin tone
🤲	palms up together
🤲🏻	palms up together light skin tone
🤲🏼	palms up together medium-light skin tone
🤲🏽	palms up together medium skin tone
🤲🏾	palms up together medium-dark skin tone
🤲🏿	palms up together dark skin tone
🤳	selfie
🤳🏻	selfie light skin tone
🤳🏼	selfie medium-light skin tone
🤳🏽	selfie medium skin tone
🤳🏾	selfie medium-dark skin tone
🤳🏿	selfie dark skin tone
🤴	prince
🤴🏻	prince light skin tone
🤴🏼	prince medium-light skin tone
🤴🏽	prince medium skin tone
🤴🏾	prince medium-dark skin tone
🤴🏿	prince dark skin tone
🤵	person in tuxedo
🤵‍♀️	woman in tuxedo
🤵‍♂️	man in tuxedo
🤵🏻	person in tuxedo light skin tone
🤵🏻‍♀️	woman in tuxedo light skin tone
🤵🏻‍♂️	man in tuxedo light skin tone
🤵🏼	person in tuxedo medium-light skin tone
🤵🏼‍♀️	woman in tuxedo medium-light skin tone
🤵🏼‍♂️	man in tuxedo medium-light skin tone
🤵🏽	person in tuxedo medium skin tone
🤵🏽‍♀️	woman in tuxedo medium skin tone
🤵🏽‍♂️	man in tuxedo medium skin tone
🤵🏾	person in tuxedo medium-dark skin tone
🤵🏾‍♀️	woman in tuxedo medium-dark skin tone
🤵🏾‍♂️	man in tuxedo medium-dark skin tone
🤵🏿	person in tuxedo dark skin tone
🤵🏿‍♀️	woman in tuxedo dark skin tone
🤵🏿‍♂️	man in tuxedo dark skin tone
🤶	mrs. claus	mrs claus
🤶🏻	mrs. claus light skin tone
🤶🏼	mrs. claus medium-light skin tone
🤶🏽	mrs. claus medium skin tone
🤶🏾	mrs. claus medium-dark skin tone
🤶🏿	mrs. claus dark skin tone
🤷	person shrugging	shrug
🤷‍♀️	woman shrugging
🤷‍♂️	man shrugging
🤷🏻	person shrugging light skin tone
🤷🏻‍♀️	woman shrugging light skin tone
🤷🏻‍♂️	man shrugging light skin tone
🤷🏼	person shrugging medium-light skin tone
🤷🏼‍♀️	woman shrugging medium-light skin tone
🤷🏼‍♂️	man shrugging medium-light skin tone
🤷🏽	person shrugging medium skin tone
🤷🏽‍♀️	woman shrugging medium skin tone
🤷🏽‍♂️	man shrugging medium skin tone
🤷🏾	person shrugging medium-dark skin tone
🤷🏾‍♀️	woman shrugging medium-dark skin tone
🤷🏾‍♂️	man shrugging medium-dark skin tone
🤷🏿	person shrugging dark skin tone
🤷🏿‍♀️	woman shrugging dark skin tone
🤷🏿‍♂️	man shrugging dark skin tone
🤸	person cartwheeling	cartwheeling
🤸‍♀️	woman cartwheeling
🤸‍♂️	man cartwheeling
🤸🏻	person cartwheeling light skin tone
🤸🏻‍♀️	woman cartwheeling light skin tone
🤸🏻‍♂️	man cartwheeling light skin tone
🤸🏼	person cartwheeling medium-light skin tone
🤸🏼‍♀️	woman cartwheeling medium-light skin tone
🤸🏼‍♂️	man cartwheeling medium-light skin tone
🤸🏽	person cartwheeling medium skin tone
🤸🏽‍♀️	woman cartwheeling medium skin tone
🤸🏽‍♂️	man cartwheeling medium skin tone
🤸🏾	person cartwheeling medium-dark skin tone
🤸🏾‍♀️	woman cartwheeling medium-dark skin tone
🤸🏾‍♂️	man cartwheeling medium-dark skin tone
🤸🏿	person cartwheeling dark skin tone
🤸🏿‍♀️	woman cartwheeling dark skin tone
🤸🏿‍♂️	man cartwheeling dark skin tone
🤹	person juggling	juggling person
🤹‍♀️	woman juggling
🤹‍♂️	man juggling
🤹🏻	person juggling light skin tone
🤹🏻‍♀️	woman juggling light skin tone
🤹🏻‍♂️	man juggling light skin tone
🤹🏼	person juggling medium-light skin tone
🤹🏼‍♀️	woman juggling medium-light skin tone
🤹🏼‍♂️	man juggling medium-light skin tone
🤹🏽	person juggling medium skin tone
🤹🏽‍♀️	woman juggling medium skin tone
🤹🏽‍♂️	man juggling medium skin tone
🤹🏾	person juggling medium-dark skin tone
🤹🏾‍♀️	woman juggling medium-dark skin tone
🤹🏾‍♂️	man juggling medium-dark skin tone
🤹🏿	person juggling dark skin tone
🤹🏿‍♀️	woman juggling dark skin tone
🤹🏿‍♂️	man juggling dark skin tone
🤺	person fencing
🤼	people wrestling	wrestling
🤼‍♀️	women wrestling
🤼‍♂️	men wrestling
🤼🏻	people wrestling light skin tone
🤼🏻‍♀️	women wrestling light skin tone
🤼🏻‍♂️	men wrestling light skin tone
🤼🏼	people wrestling medium-light skin tone
🤼🏼‍♀️	women wrestling medium-light skin tone
🤼🏼‍♂️	men wrestling medium-light skin tone
🤼🏽	people wrestling medium skin tone
🤼🏽‍♀️	women wrestling medium skin tone
🤼🏽‍♂️	men wrestling medium skin tone
🤼🏾	people wrestling medium-dark skin tone
🤼🏾‍♀️	women wrestling medium-dark skin tone
🤼🏾‍♂️	men wrestling medium-dark skin tone
🤼🏿	people wrestling dark skin tone
🤼🏿‍♀️	women wrestling dark skin tone
🤼🏿‍♂️	men wrestling dark skin tone
🤽	person playing water polo	water polo
🤽‍♀️	woman playing water polo
🤽‍♂️	man playing water polo
🤽🏻	person playing water polo light skin tone
🤽🏻‍♀️	woman playing water polo light skin tone
🤽🏻‍♂️	man playing water polo light skin tone
🤽🏼	person playing water polo medium-light skin tone
🤽🏼‍♀️	woman playing water polo medium-light skin tone
🤽🏼‍♂️	man playing water polo medium-light skin tone
🤽🏽	person playing water polo medium skin tone
🤽🏽‍♀️	woman playing water polo medium skin tone
🤽🏽‍♂️	man playing water polo medium skin tone
🤽🏾	person playing water polo medium-dark skin tone
🤽🏾‍♀️	woman playing water polo medium-dark skin tone
🤽🏾‍♂️	man playing water polo medium-dark skin tone
🤽🏿	person playing water polo dark skin tone
🤽🏿‍♀️	woman playing water polo dark skin tone
🤽🏿‍♂️	man playing water polo dark skin tone
🤾	person playing handball	handball person
🤾‍♀️	woman playing handball
🤾‍♂️	man playing handball
🤾🏻	person playing handball light skin tone
🤾🏻‍♀️	woman playing handball light skin tone
🤾🏻‍♂️	man playing handball light skin tone
🤾🏼	person playing handball medium-light skin tone
🤾🏼‍♀️	woman playing handball medium-light skin tone
🤾🏼‍♂️	man playing handball medium-light skin tone
🤾🏽	person playing handball medium skin tone
🤾🏽‍♀️	woman playing handball medium skin tone
🤾🏽‍♂️	man playing handball medium skin tone
🤾🏾	person playing handball medium-dark skin tone
🤾🏾‍♀️	woman playing handball medium-dark skin tone
🤾🏾‍♂️	man playing handball medium-dark skin tone
🤾🏿	person playing handball dark skin tone
🤾🏿‍♀️	woman playing handball dark skin tone
🤾🏿‍♂️	man playing handball dark skin tone
🥷	ninja
🥷🏻	ninja light skin tone
🥷🏼	ninja medium-light skin tone
🥷🏽	ninja medium skin tone
🥷🏾	ninja medium-dark skin tone
🥷🏿	ninja dark skin tone
🦴	bone
🦵	leg
🦵🏻	leg light skin tone
🦵🏼	leg medium-light skin tone
🦵🏽	leg medium skin tone
🦵🏾	leg medium-dark skin tone
🦵🏿	leg dark skin tone
🦶	foot
🦶🏻	foot light skin tone
🦶🏼	foot medium-light skin tone
🦶🏽	foot medium skin tone
🦶🏾	foot medium-dark skin tone
🦶🏿	foot dark skin tone
🦷	tooth
🦸	superhero
🦸‍♀️	woman superhero	superhero woman
🦸‍♂️	man superhero	superhero man
🦸🏻	superhero light skin tone
🦸🏻‍♀️	woman superhero light skin tone
🦸🏻‍♂️	man superhero light skin tone
🦸🏼	superhero medium-light skin tone
🦸🏼‍♀️	woman superhero medium-light skin tone
🦸🏼‍♂️	man superhero medium-light skin tone
🦸🏽	superhero medium skin tone
🦸🏽‍♀️	woman superhero medium skin tone
🦸🏽‍♂️	man superhero medium skin tone
🦸🏾	superhero medium-dark skin tone
🦸🏾‍♀️	woman superhero medium-dark skin tone
🦸🏾‍♂️	man superhero medium-dark skin tone
🦸🏿	superhero dark skin tone
🦸🏿‍♀️	woman superhero dark skin tone
🦸🏿‍♂️	man superhero dark skin tone
🦹	supervillain
🦹‍♀️	woman supervillain	supervillain woman
🦹‍♂️	man supervillain	supervillain man
🦹🏻	supervillain light skin tone
🦹🏻‍♀️	woman supervillain light skin tone
🦹🏻‍♂️	man supervillain light skin tone
🦹🏼	supervillain medium-light skin tone
🦹🏼‍♀️	woman supervillain medium-light skin tone
🦹🏼‍♂️	man supervillain medium-light skin tone
🦹🏽	supervillain medium skin tone
🦹🏽‍♀️	woman supervillain medium skin tone
🦹🏽‍♂️	man supervillain medium skin tone
🦹🏾	supervillain medium-dark skin tone
🦹🏾‍♀️	woman supervillain medium-dark skin tone
🦹🏾‍♂️	man supervillain medium-dark skin tone
🦹🏿	supervillain dark skin tone
🦹🏿‍♀️	woman supervillain dark skin tone
🦹🏿‍♂️	man supervillain dark skin tone
🦻	ear with hearing aid
🦻🏻	ear with hearing aid light skin tone
🦻🏼	ear with hearing aid medium-light skin tone
🦻🏽	ear with hearing aid medium skin tone
🦻🏾	ear with hearing aid medium-dark skin tone
🦻🏿	ear with hearing aid dark skin tone
🦾	mechanical arm
🦿	mechanical leg
🧌	troll
🧍	person standing	standing person
🧍‍♀️	woman standing	standing woman
🧍‍♂️	man standing	standing man
🧍🏻	person standing light skin tone
🧍🏻‍♀️	woman standing light skin tone
🧍🏻‍♂️	man standing light skin tone
🧍🏼	person standing medium-light skin tone
🧍🏼‍♀️	woman standing medium-light skin tone
🧍🏼‍♂️	man standing medium-light skin tone
🧍🏽	person standing medium skin tone
🧍🏽‍♀️	woman standing medium skin tone
🧍🏽‍♂️	man standing medium skin tone
🧍🏾	person standing medium-dark skin tone
🧍🏾‍♀️	woman standing medium-dark skin tone
🧍🏾‍♂️	man standing medium-dark skin tone
🧍🏿	person standing dark skin tone
🧍🏿‍♀️	woman standing dark skin tone
🧍🏿‍♂️	man standing dark skin tone
🧎	person kneeling	kneeling person
🧎‍♀️	woman kneeling	kneeling woman
🧎‍♀️‍➡️	woman kneeling facing right
🧎‍♂️	man kneeling	kneeling man
🧎‍♂️‍➡️	man kneeling facing right
🧎‍➡️	person kneeling facing right
🧎🏻	person kneeling light skin tone
🧎🏻‍♀️	woman kneeling light skin tone
🧎🏻‍♀️‍➡️	woman kneeling facing right light skin tone
🧎🏻‍♂️	man kneeling light skin tone
🧎🏻‍♂️‍➡️	man kneeling facing right light skin tone
🧎🏻‍➡️	person kneeling facing right light skin tone
🧎🏼	person kneeling medium-light skin tone
🧎🏼‍♀️	woman kneeling medium-light skin tone
🧎🏼‍♀️‍➡️	woman kneeling facing right medium-light skin tone
🧎🏼‍♂️	man kneeling medium-light skin tone
🧎🏼‍♂️‍➡️	man kneeling facing right medium-light skin tone
🧎🏼‍➡️	person kneeling facing right medium-light skin tone
🧎🏽	person kneeling medium skin tone
🧎🏽‍♀️	woman kneeling medium skin tone
🧎🏽‍♀️‍➡️	woman kneeling facing right medium skin tone
🧎🏽‍♂️	man kneeling medium skin tone
🧎🏽‍♂️‍➡️	man kneeling facing right medium skin tone
🧎🏽‍➡️	person kneeling facing right medium skin tone
🧎🏾	person kneeling medium-dark skin tone
🧎🏾‍♀️	woman kneeling medium-dark skin tone
🧎🏾‍♀️‍➡️	woman kneeling facing right medium-dark skin tone
🧎🏾‍♂️	man kneeling medium-dark skin tone
🧎🏾‍♂️‍➡️	man kneeling facing right medium-dark skin tone
🧎🏾‍➡️	person kneeling facing right medium-dark skin tone
🧎🏿	person kneeling dark skin tone
🧎🏿‍♀️	woman kneeling dark skin tone
🧎🏿‍♀️‍➡️	woman kneeling facing right dark skin tone
🧎🏿‍♂️	man kneeling dark skin tone
🧎🏿‍♂️‍➡️	man kneeling facing right dark skin tone
🧎🏿‍➡️	person kneeling facing right dark skin tone
🧏	deaf person
🧏‍♀️	deaf woman
🧏‍♂️	deaf man
🧏🏻	deaf person light skin tone
🧏🏻‍♀️	deaf woman light skin tone
🧏🏻‍♂️	deaf man light skin tone
🧏🏼	deaf person medium-light skin tone
🧏🏼‍♀️	deaf woman medium-light skin tone
🧏🏼‍♂️	deaf man medium-light skin tone
🧏🏽	deaf person medium skin tone
🧏🏽‍♀️	deaf woman medium skin tone
🧏🏽‍♂️	deaf man medium skin tone
🧏🏾	deaf person medium-dark skin tone
🧏🏾‍♀️	deaf woman medium-dark skin tone
🧏🏾‍♂️	deaf man medium-dark skin tone
🧏🏿	deaf person dark skin tone
🧏🏿‍♀️	deaf woman dark skin tone
🧏🏿‍♂️	deaf man dark skin tone
🧑	person	adult
🧑‍⚕️	health worker
🧑‍⚖️	judge
🧑‍✈️	pilot
🧑‍🌾	farmer
🧑‍🍳	cook
🧑‍🍼	person feeding baby
🧑‍🎄	mx claus
🧑‍🎓	student
🧑‍🎤	singer
🧑‍🎨	artist
🧑‍🏫	teacher
🧑‍🏭	factory worker
🧑‍💻	technologist
🧑‍💼	office worker
🧑‍🔧	mechanic
🧑‍🔬	scientist
🧑‍🚀	astronaut
🧑‍🚒	firefighter
🧑‍🤝‍🧑	people holding hands
🧑‍🦯	person with white cane	person with probing cane
🧑‍🦯‍➡️	person with white cane facing right
🧑‍🦰	person red hair
🧑‍🦱	person curly hair
🧑‍🦲	person bald
🧑‍🦳	person white hair
🧑‍🦼	person in motorized wheelchair
🧑‍🦼‍➡️	person in motorized wheelchair facing right
🧑‍🦽	person in manual wheelchair
🧑‍🦽‍➡️	person in manual wheelchair facing right
🧑‍🧑‍🧒	family adult adult child
🧑‍🧑‍🧒‍🧒	family adult adult child child
🧑‍🧒	family adult child
🧑‍🧒‍🧒	family adult child child
🧑🏻	person light skin tone
🧑🏻‍⚕️	health worker light skin tone
🧑🏻‍⚖️	judge light skin tone
🧑🏻‍✈️	pilot light skin tone
🧑🏻‍❤️‍💋‍🧑🏼	kiss person person light skin tone medium-light skin tone
🧑🏻‍❤️‍💋‍🧑🏽	kiss person person light skin tone medium skin tone
🧑🏻‍❤️‍💋‍🧑🏾	kiss person person light skin tone medium-dark skin tone
🧑🏻‍❤️‍💋‍🧑🏿	kiss person person light skin tone dark skin tone
🧑🏻‍❤️‍🧑🏼	couple with heart person person light skin tone medium-light skin tone
🧑🏻‍❤️‍🧑🏽	couple with heart person person light skin tone medium skin tone
🧑🏻‍❤️‍🧑🏾	couple with heart person person light skin tone medium-dark skin tone
🧑🏻‍❤️‍🧑🏿	couple with heart person person light skin tone dark skin tone
🧑🏻‍🌾	farmer light skin tone
🧑🏻‍🍳	cook light skin tone
🧑🏻‍🍼	person feeding baby light skin tone
🧑🏻‍🎄	mx claus light skin tone
🧑🏻‍🎓	student light skin tone
🧑🏻‍🎤	singer light skin tone
🧑🏻‍🎨	artist light skin tone
🧑🏻‍🏫	teacher light skin tone
🧑🏻‍🏭	factory worker light skin tone
🧑🏻‍🐰‍🧑🏼	people with bunny ears light skin tone medium-light skin tone
🧑🏻‍🐰‍🧑🏽	people with bunny ears light skin tone medium skin tone
🧑🏻‍🐰‍🧑🏾	people with bunny ears light skin tone medium-dark skin tone
🧑🏻‍🐰‍🧑🏿	people with bunny ears light skin tone dark skin tone
🧑🏻‍💻	technologist light skin tone
🧑🏻‍💼	office worker light skin tone
🧑🏻‍🔧	mechanic light skin tone
🧑🏻‍🔬	scientist light skin tone
🧑🏻‍🚀	astronaut light skin tone
🧑🏻‍🚒	firefighter light skin tone
🧑🏻‍🤝‍🧑🏻	people holding hands light skin tone
🧑🏻‍🤝‍🧑🏼	people holding hands light skin tone medium-light skin tone
🧑🏻‍🤝‍🧑🏽	people holding hands light skin tone medium skin tone
🧑🏻‍🤝‍🧑🏾	people holding hands light skin tone medium-dark skin tone
🧑🏻‍🤝‍🧑🏿	people holding hands light skin tone dark skin tone
🧑🏻‍🦯	person with white cane light skin tone
🧑🏻‍🦯‍➡️	person with white cane facing right light skin tone
🧑🏻‍🦰	person light skin tone red hair
🧑🏻‍🦱	person light skin tone curly hair
🧑🏻‍🦲	person light skin tone bald
🧑🏻‍🦳	person light skin tone white hair
🧑🏻‍🦼	person in motorized wheelchair light skin tone
🧑🏻‍🦼‍➡️	person in motorized wheelchair facing right light skin tone
🧑🏻‍🦽	person in manual wheelchair light skin tone
🧑🏻‍🦽‍➡️	person in manual wheelchair facing right light skin tone
🧑🏻‍🩰	ballet dancer light skin tone
🧑🏻‍🫯‍🧑🏼	people wrestling light skin tone medium-light skin tone
🧑🏻‍🫯‍🧑🏽	people wrestling light skin tone medium skin tone
🧑🏻‍🫯‍🧑🏾	people wrestling light skin tone medium-dark skin tone
🧑🏻‍🫯‍🧑🏿	people wrestling light skin tone dark skin tone
🧑🏼	person medium-light skin tone
🧑🏼‍⚕️	health worker medium-light skin tone
🧑🏼‍⚖️	judge medium-light skin tone
🧑🏼‍✈️	pilot medium-light skin tone
🧑🏼‍❤️‍💋‍🧑🏻	kiss person person medium-light skin tone light skin tone
🧑🏼‍❤️‍💋‍🧑🏽	kiss person person medium-light skin tone medium skin tone
🧑🏼‍❤️‍💋‍🧑🏾	kiss person person medium-light skin tone medium-dark skin tone
🧑🏼‍❤️‍💋‍🧑🏿	kiss person person medium-light skin tone dark skin tone
🧑🏼‍❤️‍🧑🏻	couple with heart person person medium-light skin tone light skin tone
🧑🏼‍❤️‍🧑🏽	couple with heart person person medium-light skin tone medium skin tone
🧑🏼‍❤️‍🧑🏾	couple with heart person person medium-light skin tone medium-dark skin tone
🧑🏼‍❤️‍🧑🏿	couple with heart person person medium-light skin tone dark skin tone
🧑🏼‍🌾	farmer medium-light skin tone
🧑🏼‍🍳	cook medium-light skin tone
🧑🏼‍🍼	person feeding baby medium-light skin tone
🧑🏼‍🎄	mx claus medium-light skin tone
🧑🏼‍🎓	student medium-light skin tone
🧑🏼‍🎤	singer medium-light skin tone
🧑🏼‍🎨	artist medium-light skin tone
🧑🏼‍🏫	teacher medium-light skin tone
🧑🏼‍🏭	factory worker medium-light skin tone
🧑🏼‍🐰‍🧑🏻	people with bunny ears medium-light skin tone light skin tone
🧑🏼‍🐰‍🧑🏽	people with bunny ears medium-light skin tone medium skin tone
🧑🏼‍🐰‍🧑🏾	people with bunny ears medium-light skin tone medium-dark skin tone
🧑🏼‍🐰‍🧑🏿	people with bunny ears medium-light skin tone dark skin tone
🧑🏼‍💻	technologist medium-light skin tone
🧑🏼‍💼	office worker medium-light skin tone
🧑🏼‍🔧	mechanic medium-light skin tone
🧑🏼‍🔬	scientist medium-light skin tone
🧑🏼‍🚀	astronaut medium-light skin tone
🧑🏼‍🚒	firefighter medium-light skin tone
🧑🏼‍🤝‍🧑🏻	people holding hands medium-light skin tone light skin tone
🧑🏼‍🤝‍🧑🏼	people holding hands medium-light skin tone
🧑🏼‍🤝‍🧑🏽	people holding hands medium-light skin tone medium skin tone
🧑🏼‍🤝‍🧑🏾	people holding hands medium-light skin tone medium-dark skin tone
🧑🏼‍🤝‍🧑🏿	people holding hands medium-light skin tone dark skin tone
🧑🏼‍🦯	person with white cane medium-light skin tone
🧑🏼‍🦯‍➡️	person with white cane facing right medium-light skin tone
🧑🏼‍🦰	person medium-light skin tone red hair
🧑🏼‍🦱	person medium-light skin tone curly hair
🧑🏼‍🦲	person medium-light skin tone bald
🧑🏼‍🦳	person medium-light skin tone white hair
🧑🏼‍🦼	person in motorized wheelchair medium-light skin tone
🧑🏼‍🦼‍➡️	person in motorized wheelchair facing right medium-light skin tone
🧑🏼‍🦽	person in manual wheelchair medium-light skin tone
🧑🏼‍🦽‍➡️	person in manual wheelchair facing right medium-light skin tone
🧑🏼‍🩰	ballet dancer medium-light skin tone
🧑🏼‍🫯‍🧑🏻	people wrestling medium-light skin tone light skin tone
🧑🏼‍🫯‍🧑🏽	people wrestling medium-light skin tone medium skin tone
🧑🏼‍🫯‍🧑🏾	people wrestling medium-light skin tone medium-dark skin tone
🧑🏼‍🫯‍🧑🏿	people wrestling medium-light skin tone dark skin tone
🧑🏽	person medium skin tone
🧑🏽‍⚕️	health worker medium skin tone
🧑🏽‍⚖️	judge medium skin tone
🧑🏽‍✈️	pilot medium skin tone
🧑🏽‍❤️‍💋‍🧑🏻	kiss person person medium skin tone light skin tone
🧑🏽‍❤️‍💋‍🧑🏼	kiss person person medium skin tone medium-light skin tone
🧑🏽‍❤️‍💋‍🧑🏾	kiss person person medium skin tone medium-dark skin tone
🧑🏽‍❤️‍💋‍🧑🏿	kiss person person medium skin tone dark skin tone
🧑🏽‍❤️‍🧑🏻	couple with heart person person medium skin tone light skin tone
🧑🏽‍❤️‍🧑🏼	couple with heart person person medium skin tone medium-light skin tone
🧑🏽‍❤️‍🧑🏾	couple with heart person person medium skin tone medium-dark skin tone
🧑🏽‍❤️‍🧑🏿	couple with heart person person medium skin tone dark skin tone
🧑🏽‍🌾	farmer medium skin tone
🧑🏽‍🍳	cook medium skin tone
🧑🏽‍🍼	person feeding baby medium skin tone
🧑🏽‍🎄	mx claus medium skin tone
🧑🏽‍🎓	student medium skin tone
🧑🏽‍🎤	singer medium skin tone
🧑🏽‍🎨	artist medium skin tone
🧑🏽‍🏫	teacher medium skin tone
🧑🏽‍🏭	factory worker medium skin tone
🧑🏽‍🐰‍🧑🏻	people with bunny ears medium skin tone light skin tone
🧑🏽‍🐰‍🧑🏼	people with bunny ears medium skin tone medium-light skin tone
🧑🏽‍🐰‍🧑🏾	people with bunny ears medium skin tone medium-dark skin tone
🧑🏽‍🐰‍🧑🏿	people with bunny ears medium skin tone dark skin tone
🧑🏽‍💻	technologist medium skin tone
🧑🏽‍💼	office worker medium skin tone
🧑🏽‍🔧	mechanic medium skin tone
🧑🏽‍🔬	scientist medium skin tone
🧑🏽‍🚀	astronaut medium skin tone
🧑🏽‍🚒	firefighter medium skin tone
🧑🏽‍🤝‍🧑🏻	people holding hands medium skin tone light skin tone
🧑🏽‍🤝‍🧑🏼	people holding hands medium skin tone medium-light skin tone
🧑🏽‍🤝‍🧑🏽	people holding hands medium skin tone
🧑🏽‍🤝‍🧑🏾	people holding hands medium skin tone medium-dark skin tone
🧑🏽‍🤝‍🧑🏿	people holding hands medium skin tone dark skin tone
🧑🏽‍🦯	person with white cane medium skin tone
🧑🏽‍🦯‍➡️	person with white cane facing right medium skin tone
🧑🏽‍🦰	person medium skin tone red hair
🧑🏽‍🦱	person medium skin tone curly hair
🧑🏽‍🦲	person medium skin tone bald
🧑🏽‍🦳	person medium skin tone white hair
🧑🏽‍🦼	person in motorized wheelchair medium skin tone
🧑🏽‍🦼‍➡️	person in motorized wheelchair facing right medium skin tone
🧑🏽‍🦽	person in manual wheelchair medium skin tone
🧑🏽‍🦽‍➡️	person in manual wheelchair facing right medium skin tone
🧑🏽‍🩰	ballet dancer medium skin tone
🧑🏽‍🫯‍🧑🏻	people wrestling medium skin tone light skin tone
🧑🏽‍🫯‍🧑🏼	people wrestling medium skin tone medium-light skin tone
🧑🏽‍🫯‍🧑🏾	people wrestling medium skin tone medium-dark skin tone
🧑🏽‍🫯‍🧑🏿	people wrestling medium skin tone dark skin tone
🧑🏾	person medium-dark skin tone
🧑🏾‍⚕️	health worker medium-dark skin tone
🧑🏾‍⚖️	judge medium-dark skin tone
🧑🏾‍✈️	pilot medium-dark skin tone
🧑🏾‍❤️‍💋‍🧑🏻	kiss person person medium-dark skin tone light skin tone
🧑🏾‍❤️‍💋‍🧑🏼	kiss person person medium-dark skin tone medium-light skin tone
🧑🏾‍❤️‍💋‍🧑🏽	kiss person person medium-dark skin tone medium skin tone
🧑🏾‍❤️‍💋‍🧑🏿	kiss person person medium-dark skin tone dark skin tone
🧑🏾‍❤️‍🧑🏻	couple with heart person person medium-dark skin tone light skin tone
🧑🏾‍❤️‍🧑🏼	couple with heart person person medium-dark skin tone medium-light skin tone
🧑🏾‍❤️‍🧑🏽	couple with heart person person medium-dark skin tone medium skin tone
🧑🏾‍❤️‍🧑🏿	couple with heart person person medium-dark skin tone dark skin tone
🧑🏾‍🌾	farmer medium-dark skin tone
🧑🏾‍🍳	cook medium-dark skin tone
🧑🏾‍🍼	person feeding baby medium-dark skin tone
🧑🏾‍🎄	mx claus medium-dark skin tone
🧑🏾‍🎓	student medium-dark skin tone
🧑🏾‍🎤	singer medium-dark skin tone
🧑🏾‍🎨	artist medium-dark skin tone
🧑🏾‍🏫	teacher medium-dark skin tone
🧑🏾‍🏭	factory worker medium-dark skin tone
🧑🏾‍🐰‍🧑🏻	people with bunny ears medium-dark skin tone light skin tone
🧑🏾‍🐰‍🧑🏼	people with bunny ears medium-dark skin tone medium-light skin tone
🧑🏾‍🐰‍🧑🏽	people with bunny ears medium-dark skin tone medium skin tone
🧑🏾‍🐰‍🧑🏿	people with bunny ears medium-dark skin tone dark skin tone
🧑🏾‍💻	technologist medium-dark skin tone
🧑🏾‍💼	office worker medium-dark skin tone
🧑🏾‍🔧	mechanic medium-dark skin tone
🧑🏾‍🔬	scientist medium-dark skin tone
🧑🏾‍🚀	astronaut medium-dark skin tone
🧑🏾‍🚒	firefighter medium-dark skin tone
🧑🏾‍🤝‍🧑🏻	people holding hands medium-dark skin tone light skin tone
🧑🏾‍🤝‍🧑🏼	people holding hands medium-dark skin tone medium-light skin tone
🧑🏾‍🤝‍🧑🏽	people holding hands medium-dark skin tone medium skin tone
🧑🏾‍🤝‍🧑🏾	people holding hands medium-dark skin tone
🧑🏾‍🤝‍🧑🏿	people holding hands medium-dark skin tone dark skin tone
🧑🏾‍🦯	person with white cane medium-dark skin tone
🧑🏾‍🦯‍➡️	person with white cane facing right medium-dark skin tone
🧑🏾‍🦰	person medium-dark skin tone red hair
🧑🏾‍🦱	person medium-dark skin tone curly hair
🧑🏾‍🦲	person medium-dark skin tone bald
🧑🏾‍🦳	person medium-dark skin tone white hair
🧑🏾‍🦼	person in motorized wheelchair medium-dark skin tone
🧑🏾‍🦼‍➡️	person in motorized wheelchair facing right medium-dark skin tone
🧑🏾‍🦽	person in manual wheelchair medium-dark skin tone
🧑🏾‍🦽‍➡️	person in manual wheelchair facing right medium-dark skin tone
🧑🏾‍🩰	ballet dancer medium-dark skin tone
🧑🏾‍🫯‍🧑🏻	people wrestling medium-dark skin tone light skin tone
🧑🏾‍🫯‍🧑🏼	people wrestling medium-dark skin tone medium-light skin tone
🧑🏾‍🫯‍🧑🏽	people wrestling medium-dark skin tone medium skin tone
🧑🏾‍🫯‍🧑🏿	people wrestling medium-dark skin tone dark skin tone
🧑🏿	person dark skin tone
🧑🏿‍⚕️	health worker dark skin tone
🧑🏿‍⚖️	judge dark skin tone
🧑🏿‍✈️	pilot dark skin tone
🧑🏿‍❤️‍💋‍🧑🏻	kiss person person dark skin tone light skin tone
🧑🏿‍❤️‍💋‍🧑🏼	kiss person person dark skin tone medium-light skin tone
🧑🏿‍❤️‍💋‍🧑🏽	kiss person person dark skin tone medium skin tone
🧑🏿‍❤️‍💋‍🧑🏾	kiss person person dark skin tone medium-dark skin tone
🧑🏿‍❤️‍🧑🏻	couple with heart person person dark skin tone light skin tone
🧑🏿‍❤️‍🧑🏼	couple with heart person person dark skin tone medium-light skin tone
🧑🏿‍❤️‍🧑🏽	couple with heart person person dark skin tone medium skin tone
🧑🏿‍❤️‍🧑🏾	couple with heart person person dark skin tone medium-dark skin tone
🧑🏿‍🌾	farmer dark skin tone
🧑🏿‍🍳	cook dark skin tone
🧑🏿‍🍼	person feeding baby dark skin tone
🧑🏿‍🎄	mx claus dark skin tone
🧑🏿‍🎓	student dark skin tone
🧑🏿‍🎤	singer dark skin tone
🧑🏿‍🎨	artist dark skin tone
🧑🏿‍🏫	teacher dark skin tone
🧑🏿‍🏭	factory worker dark skin tone
🧑🏿‍🐰‍🧑🏻	people with bunny ears dark skin tone light skin tone
🧑🏿‍🐰‍🧑🏼	people with bunny ears dark skin tone medium-light skin tone
""",
        """🧑🏿‍🐰‍🧑🏽	people with bunny ears dark skin tone medium skin tone
🧑🏿‍🐰‍🧑🏾	people with bunny ears dark skin tone medium-dark skin tone
🧑🏿‍💻	technologist dark skin tone
🧑🏿‍💼	office worker dark skin tone
🧑🏿‍🔧	mechanic dark skin tone
🧑🏿‍🔬	scientist dark skin tone
🧑🏿‍🚀	astronaut dark skin tone
🧑🏿‍🚒	firefighter dark skin tone
🧑🏿‍🤝‍🧑🏻	people holding hands dark skin tone light skin tone
🧑🏿‍🤝‍🧑🏼	people holding hands dark skin tone medium-light skin tone
🧑🏿‍🤝‍🧑🏽	people holding hands dark skin tone medium skin tone
🧑🏿‍🤝‍🧑🏾	people holding hands dark skin tone medium-dark skin tone
🧑🏿‍🤝‍🧑🏿	people holding hands dark skin tone
🧑🏿‍🦯	person with white cane dark skin tone
🧑🏿‍🦯‍➡️	person with white cane facing right dark skin tone
🧑🏿‍🦰	person dark skin tone red hair
🧑🏿‍🦱	person dark skin tone curly hair
🧑🏿‍🦲	person dark skin tone bald
🧑🏿‍🦳	person dark skin tone white hair
🧑🏿‍🦼	person in motorized wheelchair dark skin tone
🧑🏿‍🦼‍➡️	person in motorized wheelchair facing right dark skin tone
🧑🏿‍🦽	person in manual wheelchair dark skin tone
🧑🏿‍🦽‍➡️	person in manual wheelchair facing right dark skin tone
🧑🏿‍🩰	ballet dancer dark skin tone
🧑🏿‍🫯‍🧑🏻	people wrestling dark skin tone light skin tone
🧑🏿‍🫯‍🧑🏼	people wrestling dark skin tone medium-light skin tone
🧑🏿‍🫯‍🧑🏽	people wrestling dark skin tone medium skin tone
🧑🏿‍🫯‍🧑🏾	people wrestling dark skin tone medium-dark skin tone
🧒	child
🧒🏻	child light skin tone
🧒🏼	child medium-light skin tone
🧒🏽	child medium skin tone
🧒🏾	child medium-dark skin tone
🧒🏿	child dark skin tone
🧓	older person	older adult
🧓🏻	older person light skin tone
🧓🏼	older person medium-light skin tone
🧓🏽	older person medium skin tone
🧓🏾	older person medium-dark skin tone
🧓🏿	older person dark skin tone
🧔	person beard	bearded person
🧔‍♀️	woman beard
🧔‍♂️	man beard
🧔🏻	person light skin tone beard
🧔🏻‍♀️	woman light skin tone beard
🧔🏻‍♂️	man light skin tone beard
🧔🏼	person medium-light skin tone beard
🧔🏼‍♀️	woman medium-light skin tone beard
🧔🏼‍♂️	man medium-light skin tone beard
🧔🏽	person medium skin tone beard
🧔🏽‍♀️	woman medium skin tone beard
🧔🏽‍♂️	man medium skin tone beard
🧔🏾	person medium-dark skin tone beard
🧔🏾‍♀️	woman medium-dark skin tone beard
🧔🏾‍♂️	man medium-dark skin tone beard
🧔🏿	person dark skin tone beard
🧔🏿‍♀️	woman dark skin tone beard
🧔🏿‍♂️	man dark skin tone beard
🧕	woman with headscarf
🧕🏻	woman with headscarf light skin tone
🧕🏼	woman with headscarf medium-light skin tone
🧕🏽	woman with headscarf medium skin tone
🧕🏾	woman with headscarf medium-dark skin tone
🧕🏿	woman with headscarf dark skin tone
🧖	person in steamy room	sauna person
🧖‍♀️	woman in steamy room	sauna woman
🧖‍♂️	man in steamy room	sauna man
🧖🏻	person in steamy room light skin tone
🧖🏻‍♀️	woman in steamy room light skin tone
🧖🏻‍♂️	man in steamy room light skin tone
🧖🏼	person in steamy room medium-light skin tone
🧖🏼‍♀️	woman in steamy room medium-light skin tone
🧖🏼‍♂️	man in steamy room medium-light skin tone
🧖🏽	person in steamy room medium skin tone
🧖🏽‍♀️	woman in steamy room medium skin tone
🧖🏽‍♂️	man in steamy room medium skin tone
🧖🏾	person in steamy room medium-dark skin tone
🧖🏾‍♀️	woman in steamy room medium-dark skin tone
🧖🏾‍♂️	man in steamy room medium-dark skin tone
🧖🏿	person in steamy room dark skin tone
🧖🏿‍♀️	woman in steamy room dark skin tone
🧖🏿‍♂️	man in steamy room dark skin tone
🧗	person climbing	climbing
🧗‍♀️	woman climbing	climbing woman
🧗‍♂️	man climbing	climbing man
🧗🏻	person climbing light skin tone
🧗🏻‍♀️	woman climbing light skin tone
🧗🏻‍♂️	man climbing light skin tone
🧗🏼	person climbing medium-light skin tone
🧗🏼‍♀️	woman climbing medium-light skin tone
🧗🏼‍♂️	man climbing medium-light skin tone
🧗🏽	person climbing medium skin tone
🧗🏽‍♀️	woman climbing medium skin tone
🧗🏽‍♂️	man climbing medium skin tone
🧗🏾	person climbing medium-dark skin tone
🧗🏾‍♀️	woman climbing medium-dark skin tone
🧗🏾‍♂️	man climbing medium-dark skin tone
🧗🏿	person climbing dark skin tone
🧗🏿‍♀️	woman climbing dark skin tone
🧗🏿‍♂️	man climbing dark skin tone
🧘	person in lotus position	lotus position
🧘‍♀️	woman in lotus position	lotus position woman
🧘‍♂️	man in lotus position	lotus position man
🧘🏻	person in lotus position light skin tone
🧘🏻‍♀️	woman in lotus position light skin tone
🧘🏻‍♂️	man in lotus position light skin tone
🧘🏼	person in lotus position medium-light skin tone
🧘🏼‍♀️	woman in lotus position medium-light skin tone
🧘🏼‍♂️	man in lotus position medium-light skin tone
🧘🏽	person in lotus position medium skin tone
🧘🏽‍♀️	woman in lotus position medium skin tone
🧘🏽‍♂️	man in lotus position medium skin tone
🧘🏾	person in lotus position medium-dark skin tone
🧘🏾‍♀️	woman in lotus position medium-dark skin tone
🧘🏾‍♂️	man in lotus position medium-dark skin tone
🧘🏿	person in lotus position dark skin tone
🧘🏿‍♀️	woman in lotus position dark skin tone
🧘🏿‍♂️	man in lotus position dark skin tone
🧙	mage
🧙‍♀️	woman mage	mage woman
🧙‍♂️	man mage	mage man
🧙🏻	mage light skin tone
🧙🏻‍♀️	woman mage light skin tone
🧙🏻‍♂️	man mage light skin tone
🧙🏼	mage medium-light skin tone
🧙🏼‍♀️	woman mage medium-light skin tone
🧙🏼‍♂️	man mage medium-light skin tone
🧙🏽	mage medium skin tone
🧙🏽‍♀️	woman mage medium skin tone
🧙🏽‍♂️	man mage medium skin tone
🧙🏾	mage medium-dark skin tone
🧙🏾‍♀️	woman mage medium-dark skin tone
🧙🏾‍♂️	man mage medium-dark skin tone
🧙🏿	mage dark skin tone
🧙🏿‍♀️	woman mage dark skin tone
🧙🏿‍♂️	man mage dark skin tone
🧚	fairy
🧚‍♀️	woman fairy	fairy woman
🧚‍♂️	man fairy	fairy man
🧚🏻	fairy light skin tone
🧚🏻‍♀️	woman fairy light skin tone
🧚🏻‍♂️	man fairy light skin tone
🧚🏼	fairy medium-light skin tone
🧚🏼‍♀️	woman fairy medium-light skin tone
🧚🏼‍♂️	man fairy medium-light skin tone
🧚🏽	fairy medium skin tone
🧚🏽‍♀️	woman fairy medium skin tone
🧚🏽‍♂️	man fairy medium skin tone
🧚🏾	fairy medium-dark skin tone
🧚🏾‍♀️	woman fairy medium-dark skin tone
🧚🏾‍♂️	man fairy medium-dark skin tone
🧚🏿	fairy dark skin tone
🧚🏿‍♀️	woman fairy dark skin tone
🧚🏿‍♂️	man fairy dark skin tone
🧛	vampire
🧛‍♀️	woman vampire	vampire woman
🧛‍♂️	man vampire	vampire man
🧛🏻	vampire light skin tone
🧛🏻‍♀️	woman vampire light skin tone
🧛🏻‍♂️	man vampire light skin tone
🧛🏼	vampire medium-light skin tone
🧛🏼‍♀️	woman vampire medium-light skin tone
🧛🏼‍♂️	man vampire medium-light skin tone
🧛🏽	vampire medium skin tone
🧛🏽‍♀️	woman vampire medium skin tone
🧛🏽‍♂️	man vampire medium skin tone
🧛🏾	vampire medium-dark skin tone
🧛🏾‍♀️	woman vampire medium-dark skin tone
🧛🏾‍♂️	man vampire medium-dark skin tone
🧛🏿	vampire dark skin tone
🧛🏿‍♀️	woman vampire dark skin tone
🧛🏿‍♂️	man vampire dark skin tone
🧜	merperson
🧜‍♀️	mermaid
🧜‍♂️	merman
🧜🏻	merperson light skin tone
🧜🏻‍♀️	mermaid light skin tone
🧜🏻‍♂️	merman light skin tone
🧜🏼	merperson medium-light skin tone
🧜🏼‍♀️	mermaid medium-light skin tone
🧜🏼‍♂️	merman medium-light skin tone
🧜🏽	merperson medium skin tone
🧜🏽‍♀️	mermaid medium skin tone
🧜🏽‍♂️	merman medium skin tone
🧜🏾	merperson medium-dark skin tone
🧜🏾‍♀️	mermaid medium-dark skin tone
🧜🏾‍♂️	merman medium-dark skin tone
🧜🏿	merperson dark skin tone
🧜🏿‍♀️	mermaid dark skin tone
🧜🏿‍♂️	merman dark skin tone
🧝	elf
🧝‍♀️	woman elf	elf woman
🧝‍♂️	man elf	elf man
🧝🏻	elf light skin tone
🧝🏻‍♀️	woman elf light skin tone
🧝🏻‍♂️	man elf light skin tone
🧝🏼	elf medium-light skin tone
🧝🏼‍♀️	woman elf medium-light skin tone
🧝🏼‍♂️	man elf medium-light skin tone
🧝🏽	elf medium skin tone
🧝🏽‍♀️	woman elf medium skin tone
🧝🏽‍♂️	man elf medium skin tone
🧝🏾	elf medium-dark skin tone
🧝🏾‍♀️	woman elf medium-dark skin tone
🧝🏾‍♂️	man elf medium-dark skin tone
🧝🏿	elf dark skin tone
🧝🏿‍♀️	woman elf dark skin tone
🧝🏿‍♂️	man elf dark skin tone
🧞	genie
🧞‍♀️	woman genie	genie woman
🧞‍♂️	man genie	genie man
🧟	zombie
🧟‍♀️	woman zombie	zombie woman
🧟‍♂️	man zombie	zombie man
🧠	brain
🫀	anatomical heart
🫁	lungs
🫂	people hugging
🫃	pregnant man
🫃🏻	pregnant man light skin tone
🫃🏼	pregnant man medium-light skin tone
🫃🏽	pregnant man medium skin tone
🫃🏾	pregnant man medium-dark skin tone
🫃🏿	pregnant man dark skin tone
🫄	pregnant person
🫄🏻	pregnant person light skin tone
🫄🏼	pregnant person medium-light skin tone
🫄🏽	pregnant person medium skin tone
🫄🏾	pregnant person medium-dark skin tone
🫄🏿	pregnant person dark skin tone
🫅	person with crown
🫅🏻	person with crown light skin tone
🫅🏼	person with crown medium-light skin tone
🫅🏽	person with crown medium skin tone
🫅🏾	person with crown medium-dark skin tone
🫅🏿	person with crown dark skin tone
🫦	biting lip
🫰	hand with index finger and thumb crossed
🫰🏻	hand with index finger and thumb crossed light skin tone
🫰🏼	hand with index finger and thumb crossed medium-light skin tone
🫰🏽	hand with index finger and thumb crossed medium skin tone
🫰🏾	hand with index finger and thumb crossed medium-dark skin tone
🫰🏿	hand with index finger and thumb crossed dark skin tone
🫱	rightwards hand
🫱🏻	rightwards hand light skin tone
🫱🏻‍🫲🏼	handshake light skin tone medium-light skin tone
🫱🏻‍🫲🏽	handshake light skin tone medium skin tone
🫱🏻‍🫲🏾	handshake light skin tone medium-dark skin tone
🫱🏻‍🫲🏿	handshake light skin tone dark skin tone
🫱🏼	rightwards hand medium-light skin tone
🫱🏼‍🫲🏻	handshake medium-light skin tone light skin tone
🫱🏼‍🫲🏽	handshake medium-light skin tone medium skin tone
🫱🏼‍🫲🏾	handshake medium-light skin tone medium-dark skin tone
🫱🏼‍🫲🏿	handshake medium-light skin tone dark skin tone
🫱🏽	rightwards hand medium skin tone
🫱🏽‍🫲🏻	handshake medium skin tone light skin tone
🫱🏽‍🫲🏼	handshake medium skin tone medium-light skin tone
🫱🏽‍🫲🏾	handshake medium skin tone medium-dark skin tone
🫱🏽‍🫲🏿	handshake medium skin tone dark skin tone
🫱🏾	rightwards hand medium-dark skin tone
🫱🏾‍🫲🏻	handshake medium-dark skin tone light skin tone
🫱🏾‍🫲🏼	handshake medium-dark skin tone medium-light skin tone
🫱🏾‍🫲🏽	handshake medium-dark skin tone medium skin tone
🫱🏾‍🫲🏿	handshake medium-dark skin tone dark skin tone
🫱🏿	rightwards hand dark skin tone
🫱🏿‍🫲🏻	handshake dark skin tone light skin tone
🫱🏿‍🫲🏼	handshake dark skin tone medium-light skin tone
🫱🏿‍🫲🏽	handshake dark skin tone medium skin tone
🫱🏿‍🫲🏾	handshake dark skin tone medium-dark skin tone
🫲	leftwards hand
🫲🏻	leftwards hand light skin tone
🫲🏼	leftwards hand medium-light skin tone
🫲🏽	leftwards hand medium skin tone
🫲🏾	leftwards hand medium-dark skin tone
🫲🏿	leftwards hand dark skin tone
🫳	palm down hand
🫳🏻	palm down hand light skin tone
🫳🏼	palm down hand medium-light skin tone
🫳🏽	palm down hand medium skin tone
🫳🏾	palm down hand medium-dark skin tone
🫳🏿	palm down hand dark skin tone
🫴	palm up hand
🫴🏻	palm up hand light skin tone
🫴🏼	palm up hand medium-light skin tone
🫴🏽	palm up hand medium skin tone
🫴🏾	palm up hand medium-dark skin tone
🫴🏿	palm up hand dark skin tone
🫵	index pointing at the viewer
🫵🏻	index pointing at the viewer light skin tone
🫵🏼	index pointing at the viewer medium-light skin tone
🫵🏽	index pointing at the viewer medium skin tone
🫵🏾	index pointing at the viewer medium-dark skin tone
🫵🏿	index pointing at the viewer dark skin tone
🫶	heart hands
🫶🏻	heart hands light skin tone
🫶🏼	heart hands medium-light skin tone
🫶🏽	heart hands medium skin tone
🫶🏾	heart hands medium-dark skin tone
🫶🏿	heart hands dark skin tone
🫷	leftwards pushing hand
🫷🏻	leftwards pushing hand light skin tone
🫷🏼	leftwards pushing hand medium-light skin tone
🫷🏽	leftwards pushing hand medium skin tone
🫷🏾	leftwards pushing hand medium-dark skin tone
🫷🏿	leftwards pushing hand dark skin tone
🫸	rightwards pushing hand
🫸🏻	rightwards pushing hand light skin tone
🫸🏼	rightwards pushing hand medium-light skin tone
🫸🏽	rightwards pushing hand medium skin tone
🫸🏾	rightwards pushing hand medium-dark skin tone
🫸🏿	rightwards pushing hand dark skin tone
🫹	leftwards thumb sign
🫹🏻	leftwards thumb sign light skin tone
🫹🏼	leftwards thumb sign medium-light skin tone
🫹🏽	leftwards thumb sign medium skin tone
🫹🏾	leftwards thumb sign medium-dark skin tone
🫹🏿	leftwards thumb sign dark skin tone
🫺	rightwards thumb sign
🫺🏻	rightwards thumb sign light skin tone
🫺🏼	rightwards thumb sign medium-light skin tone
🫺🏽	rightwards thumb sign medium skin tone
🫺🏾	rightwards thumb sign medium-dark skin tone
🫺🏿	rightwards thumb sign dark skin tone
#Animals & Nature
☘️	shamrock
🀄	mahjong red dragon	mahjong
🌭	hot dog	hotdog
🌱	seedling
🌲	evergreen tree
🌳	deciduous tree
🌵	cactus
🌷	tulip
🌸	cherry blossom
🌹	rose
🌺	hibiscus
🌻	sunflower
🌼	blossom
🌾	sheaf of rice	ear of rice
🌿	herb
🍀	four leaf clover
🍁	maple leaf
🍂	fallen leaf
🍃	leaf fluttering in wind	leaves
🍄	mushroom
🍄‍🟫	brown mushroom
🍥	fish cake with swirl	fish cake
🎠	carousel horse
🏏	cricket game	cricket bat and ball
🏵️	rosette
🐀	rat
🐁	mouse	mouse2
🐂	ox
🐃	water buffalo
🐄	cow	cow2
🐅	tiger	tiger2
🐆	leopard
🐇	rabbit	rabbit2
🐈	cat	cat2
🐈‍⬛	black cat
🐉	dragon
🐊	crocodile
🐋	whale	whale2
🐌	snail
🐍	snake
🐎	horse	racehorse
🐏	ram
🐐	goat
🐑	ewe	sheep
🐒	monkey
🐓	rooster
🐔	chicken
🐕	dog	dog2
🐕‍🦺	service dog
🐖	pig	pig2
🐗	boar
🐘	elephant
🐙	octopus
🐚	spiral shell	shell
🐛	bug
🐜	ant
🐝	honeybee	bee
🐞	lady beetle	beetle
🐟	fish
🐠	tropical fish
🐡	blowfish
🐢	turtle
🐣	hatching chick
🐤	baby chick
🐥	front-facing baby chick	hatched chick front facing baby chick
🐦	bird
🐦‍⬛	black bird	raven crow rook
🐦‍🔥	phoenix
🐧	penguin
🐨	koala
🐩	poodle
🐪	camel	dromedary camel
🐫	two-hump camel	camel two hump camel
🐬	dolphin	flipper
🐭	mouse face	mouse
🐮	cow face	cow
🐯	tiger face	tiger
🐰	rabbit face	rabbit
🐱	cat face	cat
🐲	dragon face
🐳	spouting whale	whale
🐴	horse face	horse
🐵	monkey face
🐶	dog face	dog
🐷	pig face	pig
🐸	frog
🐹	hamster
🐺	wolf
🐻	bear
🐻‍❄️	polar bear
🐼	panda	panda face
🐾	paw prints	feet
🐿️	chipmunk
💐	bouquet
💮	white flower
🕊️	dove	dove of peace
🕷️	spider
🕸️	spider web
🖱️	computer mouse	three button mouse
🥀	wilted flower
🦀	crab
🦁	lion	lion face
🦂	scorpion
🦃	turkey
🦄	unicorn	unicorn face
🦅	eagle
🦆	duck
🦇	bat
🦈	shark
🦉	owl
🦊	fox	fox face
🦋	butterfly
🦌	deer
🦍	gorilla	harambe
🦎	lizard
🦏	rhinoceros
🦐	shrimp
🦑	squid
🦒	giraffe
🦓	zebra
🦔	hedgehog
🦕	sauropod
🦖	t-rex	t rex
🦗	cricket
🦘	kangaroo
🦙	llama
🦚	peacock
🦛	hippopotamus
🦜	parrot
🦝	raccoon
🦞	lobster
🦟	mosquito
🦠	microbe
🦡	badger
🦢	swan
🦣	mammoth
🦤	dodo
🦥	sloth
🦦	otter
🦧	orangutan
🦨	skunk
🦩	flamingo
🦪	oyster
🦫	beaver
🦬	bison
🦭	seal
🦮	guide dog
🦯	white cane	probing cane
🧸	teddy bear
🪤	mouse trap
🪨	rock
🪰	fly
🪱	worm
🪲	beetle
🪳	cockroach
🪴	potted plant
🪵	wood
🪶	feather
🪷	lotus
🪸	coral
🪹	empty nest
🪺	nest with eggs
🪻	hyacinth
🪼	jellyfish
🪽	wing
🪾	leafless tree
🪿	goose
🫌	monarch butterfly
🫎	moose
🫏	donkey
🫧	bubbles
#Food & Drink
☕	hot beverage	coffee
🌮	taco
🌯	burrito
🌶️	hot pepper
🌽	ear of corn	corn
🍅	tomato
🍆	eggplant
🍇	grapes
🍈	melon
🍉	watermelon
🍊	tangerine	orange mandarin
🍋	lemon
🍋‍🟩	lime
🍌	banana
🍍	pineapple
🍎	red apple	apple
🍏	green apple
🍐	pear
🍑	peach
🍒	cherries
🍓	strawberry
🍔	hamburger
🍕	pizza
🍘	rice cracker
🍙	rice ball
🍚	cooked rice	rice
🍛	curry rice	curry
🍜	steaming bowl	ramen
🍝	spaghetti
🍞	bread
🍟	french fries	fries
🍠	roasted sweet potato	sweet potato
🍡	dango
🍢	oden
🍣	sushi
🍤	fried shrimp
🍦	soft ice cream	icecream
🍧	shaved ice
🍨	ice cream
🍩	doughnut
🍪	cookie
🍫	chocolate bar
🍬	candy
🍭	lollipop
🍮	custard
🍯	honey pot
🍰	shortcake	cake
🍱	bento box	bento
🍲	pot of food	stew
🍳	cooking	egg fried egg
🍴	fork and knife
🍵	teacup without handle	tea
🍶	sake
🍷	wine glass
🍸	cocktail glass	cocktail
🍹	tropical drink
🍺	beer mug	beer
🍻	clinking beer mugs	beers
🍼	baby bottle
🍽️	fork and knife with plate	plate with cutlery
🍾	bottle with popping cork	champagne
🍿	popcorn
🥂	clinking glasses
🥃	tumbler glass
🥄	spoon
🥐	croissant
🥑	avocado
🥒	cucumber
🥓	bacon
🥔	potato
🥕	carrot
🥖	baguette bread
🥗	green salad
🥘	shallow pan of food
🥙	stuffed flatbread
🥚	egg	egg2
🥛	glass of milk	milk glass
🥜	peanuts
🥝	kiwi fruit
🥞	pancakes
🥟	dumpling
🥠	fortune cookie
🥡	takeout box
🥢	chopsticks
🥣	bowl with spoon
🥤	cup with straw
🥥	coconut
🥦	broccoli
🥧	pie
🥨	pretzel
🥩	cut of meat
🥪	sandwich
🥫	canned food
🥬	leafy green
🥭	mango
🥮	moon cake
🥯	bagel
🧀	cheese wedge	cheese
🧁	cupcake
🧂	salt
🧃	beverage box
🧄	garlic
🧅	onion
🧆	falafel
🧇	waffle
🧈	butter
🧉	mate
🧊	ice	ice cube
🧋	bubble tea
🫐	blueberries
🫑	bell pepper
🫒	olive
🫓	flatbread
🫔	tamale
🫕	fondue
🫖	teapot
🫗	pouring liquid
🫘	beans
🫙	jar
🫚	ginger root
🫛	pea pod
🫜	root vegetable
🫝	pickle
🫟	splatter
#Travel & Places
⌚	watch
⌛	hourglass done	hourglass
⏰	alarm clock
⏱️	stopwatch
⏲️	timer clock
⏳	hourglass not done	hourglass flowing sand
☀️	sun	sunny
☁️	cloud
☂️	umbrella	open umbrella
☃️	snowman	snowman with snow
☄️	comet
☔	umbrella with rain drops	umbrella
⚓	anchor
⚡	high voltage	zap
⛄	snowman without snow	snowman
⛅	sun behind cloud	partly sunny
⛈️	cloud with lightning and rain	thunder cloud and rain
⛪	church
⛰️	mountain
⛲	fountain
⛵	sailboat	boat
⛺	tent
⛽	fuel pump	fuelpump
✈️	airplane
❄️	snowflake
⭐	star
🌀	cyclone
🌁	foggy
🌂	closed umbrella
🌃	night with stars
🌄	sunrise over mountains
🌅	sunrise
🌆	cityscape at dusk	city sunset
🌇	sunset	city sunrise
🌈	rainbow
🌉	bridge at night
🌊	water wave	ocean
🌋	volcano
🌌	milky way
🌍	globe showing europe-africa	earth africa globe showing europe africa
🌎	globe showing americas	earth americas
🌏	globe showing asia-australia	earth asia globe showing asia australia
🌐	globe with meridians
🌑	new moon
🌒	waxing crescent moon
🌓	first quarter moon
🌔	waxing gibbous moon	moon
🌕	full moon
🌖	waning gibbous moon
🌗	last quarter moon
🌘	waning crescent moon
🌙	crescent moon
🌚	new moon face	new moon with face
🌛	first quarter moon face	first quarter moon with face
🌜	last quarter moon face	last quarter moon with face
🌝	full moon face	full moon with face
🌞	sun with face
🌟	glowing star	star2
🌠	shooting star	stars
🌡️	thermometer
🌤️	sun behind small cloud	white sun with small cloud
🌥️	sun behind large cloud	white sun behind cloud
🌦️	sun behind rain cloud	white sun behind cloud with rain
🌧️	cloud with rain
🌨️	cloud with snow
🌩️	cloud with lightning
🌪️	tornado	cloud with tornado
🌫️	fog
🎡	ferris wheel
🎪	circus tent
🏍️	motorcycle	racing motorcycle
🏎️	racing car
🏔️	snow-capped mountain	mountain snow snow capped mountain
🏕️	camping
🏖️	beach with umbrella	beach umbrella
🏘️	houses	house buildings
🏙️	cityscape
🏚️	derelict house	derelict house building
🏛️	classical building
🏜️	desert
🏝️	desert island
🏞️	national park
🏟️	stadium
🏠	house
🏡	house with garden
🏢	office building	office
🏣	japanese post office	post office
🏤	post office	european post office
🏥	hospital
🏦	bank
🏨	hotel
🏩	love hotel
🏪	convenience store
🏫	school
🏬	department store
🏭	factory
🏮	red paper lantern	izakaya lantern lantern
🏯	japanese castle
🏰	castle	european castle
💈	barber pole	barber
💒	wedding
💧	droplet
💺	seat
🔥	fire
🕐	one o’clock	clock1 one oclock
🕑	two o’clock	clock2 two oclock
🕒	three o’clock	clock3 three oclock
🕓	four o’clock	clock4 four oclock
🕔	five o’clock	clock5 five oclock
🕕	six o’clock	clock6 six oclock
🕖	seven o’clock	clock7 seven oclock
🕗	eight o’clock	clock8 eight oclock
🕘	nine o’clock	clock9 nine oclock
🕙	ten o’clock	clock10 ten oclock
🕚	eleven o’clock	clock11 eleven oclock
🕛	twelve o’clock	clock12 twelve oclock
🕜	one-thirty	clock130 one thirty
🕝	two-thirty	clock230 two thirty
🕞	three-thirty	clock330 three thirty
🕟	four-thirty	clock430 four thirty
🕠	five-thirty	clock530 five thirty
🕡	six-thirty	clock630 six thirty
🕢	seven-thirty	clock730 seven thirty
🕣	eight-thirty	clock830 eight thirty
🕤	nine-thirty	clock930 nine thirty
🕥	ten-thirty	clock1030 ten thirty
🕦	eleven-thirty	clock1130 eleven thirty
🕧	twelve-thirty	clock1230 twelve thirty
🕰️	mantelpiece clock
🗺️	world map
🗻	mount fuji
🗼	tokyo tower
🗽	statue of liberty
🗾	map of japan	japan
🗿	moai	moyai
🚀	rocket
🚁	helicopter
🚂	locomotive	steam locomotive
🚃	railway car
🚄	high-speed train	bullettrain side high speed train
🚅	bullet train	bullettrain front
🚆	train	train2
🚇	metro
🚈	light rail
🚉	station
🚊	tram
🚋	tram car	train
🚌	bus
🚍	oncoming bus
🚎	trolleybus
🚏	bus stop	busstop
🚐	minibus
🚑	ambulance
🚒	fire engine
🚕	taxi
🚖	oncoming taxi
🚗	automobile	car red car
🚘	oncoming automobile
🚙	sport utility vehicle	blue car
🚚	delivery truck	truck
🚛	articulated lorry
🚜	tractor
🚝	monorail
🚞	mountain railway
🚟	suspension railway
🚠	mountain cableway
🚡	aerial tramway
🚢	ship
🚤	speedboat
🚥	horizontal traffic light	traffic light
🚦	vertical traffic light
🚧	construction
🚲	bicycle	bike
🛍️	shopping bags	shopping
🛎️	bellhop bell
🛑	stop sign
🛕	hindu temple
🛖	hut
🛘	landslide
🛙	lighthouse
🛜	wireless
🛝	playground slide
🛞	wheel
🛟	ring buoy
🛠️	hammer and wrench
🛡️	shield
🛢️	oil drum
🛣️	motorway
🛤️	railway track
🛥️	motor boat
🛩️	small airplane
🛫	airplane departure	flight departure
🛬	airplane arrival	airplane arriving flight arrival
🛰️	satellite	artificial satellite
🛳️	passenger ship
🛴	kick scooter
🛵	motor scooter
🛶	canoe
🛷	sled
🛸	flying saucer
🛹	skateboard
🛺	auto rickshaw
🛻	pickup truck
🧭	compass
🧱	brick	bricks
🧳	luggage
🪐	ringed planet
#Activities
♟️	chess pawn
♠️	spade suit	spades
♣️	club suit	clubs
♥️	heart suit	hearts
♦️	diamond suit	diamonds
⚽	soccer ball	soccer
⚾	baseball
⛳	flag in hole	golf
⛸️	ice skate
✨	sparkles
🃏	joker	black joker
🎀	ribbon
🎁	wrapped gift	gift
🎄	christmas tree
🎆	fireworks
🎇	sparkler
🎈	balloon
🎉	party popper	tada
🎊	confetti ball
🎋	tanabata tree
🎍	pine decoration	bamboo
🎎	japanese dolls	dolls
🎏	carp streamer	flags
🎐	wind chime
🎑	moon viewing ceremony	rice scene
🎖️	military medal	medal military
🎗️	reminder ribbon
🎞️	film frames	film strip
🎟️	admission tickets	tickets
🎣	fishing pole	fishing pole and fish
🎦	cinema
🎨	artist palette	art
🎩	top hat	tophat
🎫	ticket
🎭	performing arts
🎮	video game
🎯	bullseye	dart
🎱	pool 8 ball	8ball
🎲	game die
🎳	bowling
🎴	flower playing cards
🎽	running shirt	running shirt with sash
🎾	tennis
🎿	skis	ski
🏀	basketball
🏅	sports medal	medal sports
🏆	trophy
🏈	american football	football
🏉	rugby football
🏐	volleyball
🏑	field hockey	field hockey stick and ball
🏒	ice hockey	ice hockey stick and puck
🏓	ping pong	table tennis paddle and ball
🏸	badminton	badminton racquet and shuttlecock
🔫	water pistol	gun
🕹️	joystick
🖼️	framed picture	frame with picture
🤿	diving mask
🥁	drum
🥅	goal net
🥇	1st place medal
🥈	2nd place medal
🥉	3rd place medal
🥊	boxing glove
🥋	martial arts uniform
🥌	curling stone
🥍	lacrosse
🥎	softball
🥏	flying disc
🧧	red envelope
🧨	firecracker
🧩	puzzle piece	jigsaw
🧵	thread
🧶	yarn
🧿	nazar amulet
🪀	yo-yo	yo yo
🪁	kite
🪂	parachute
🪃	boomerang
🪄	magic wand
🪅	piñata	pinata
🪆	nesting dolls
🪇	maracas
🪈	flute
🪡	sewing needle
🪢	knot
🪩	mirror ball
🪬	hamsa
#Objects
⌨️	keyboard
☎️	telephone	phone
♨️	hot springs	hotsprings
⚒️	hammer and pick
⚔️	crossed swords
⚖️	balance scale	scales
⚗️	alembic
⚙️	gear
⚰️	coffin
⚱️	funeral urn
⛏️	pick
⛓️	chains
⛓️‍💥	broken chain
⛩️	shinto shrine
⛱️	umbrella on ground	parasol on ground
⛴️	ferry
✂️	scissors
✉️	envelope
✏️	pencil	pencil2
✒️	black nib
🌰	chestnut
🎂	birthday cake	birthday
🎒	backpack	school satchel
🎓	graduation cap	mortar board
🎙️	studio microphone
🎚️	level slider
🎛️	control knobs
🎤	microphone
🎥	movie camera
🎧	headphone	headphones
🎬	clapper board	clapper
🎰	slot machine
🎵	musical note
🎶	musical notes	notes
🎷	saxophone
🎸	guitar
🎹	musical keyboard
🎺	trumpet
🎻	violin
🎼	musical score
🏴󠁧󠁢󠁥󠁮󠁧󠁿	england
🏴󠁧󠁢󠁳󠁣󠁴󠁿	scotland
🏴󠁧󠁢󠁷󠁬󠁳󠁿	wales
🏷️	label
🏹	bow and arrow
🏺	amphora
👑	crown
👓	glasses	eyeglasses
👔	necktie
👕	t-shirt	tshirt shirt t shirt
👖	jeans
👗	dress
👘	kimono
👙	bikini
👛	purse
👜	handbag
👝	clutch bag	pouch
👟	running shoe	athletic shoe
👠	high-heeled shoe	high heel high heeled shoe
💄	lipstick
💉	syringe
💊	pill
💍	ring
💎	gem stone	gem
💡	light bulb	bulb
💣	bomb
💰	money bag	moneybag
💳	credit card
💴	yen banknote	yen
💵	dollar banknote	dollar
💶	euro banknote	euro
💷	pound banknote	pound
💸	money with wings
💻	laptop	computer
💼	briefcase
💽	computer disk	minidisc
💾	floppy disk
💿	optical disk	cd
📀	dvd
📁	file folder
📂	open file folder
📃	page with curl
📄	page facing up
📅	calendar	date
📆	tear-off calendar	calendar tear off calendar
📇	card index
📈	chart increasing	chart with upwards trend
📉	chart decreasing	chart with downwards trend
📊	bar chart
📋	clipboard
📌	pushpin
📍	round pushpin
📎	paperclip
📏	straight ruler
📐	triangular ruler
📑	bookmark tabs
📒	ledger
📓	notebook
📔	notebook with decorative cover
📕	closed book
📖	open book	book
📗	green book
📘	blue book
📙	orange book
📚	books
📛	name badge
📜	scroll
📝	memo	pencil
📞	telephone receiver
📟	pager
📠	fax machine	fax
📡	satellite antenna	satellite
📢	loudspeaker
📣	megaphone	mega
📤	outbox tray
📥	inbox tray
📦	package
📧	e-mail	email e mail
📨	incoming envelope
📩	envelope with arrow
📪	closed mailbox with lowered flag	mailbox closed
📫	closed mailbox with raised flag	mailbox
📭	open mailbox with lowered flag	mailbox with no mail
📮	postbox
📯	postal horn
📰	newspaper
📱	mobile phone	iphone
📲	mobile phone with arrow	calling
📳	vibration mode
📴	mobile phone off
📵	no mobile phones
📶	antenna bars	signal strength
📷	camera
📸	camera with flash	camera flash
📹	video camera
📺	television	tv
📻	radio
📼	videocassette	vhs
📽️	film projector
📿	prayer beads
🔃	clockwise vertical arrows	arrows clockwise
🔋	battery
🔌	electric plug
🔍	magnifying glass tilted left	mag
""",
        """🔎	magnifying glass tilted right	mag right
🔏	locked with pen	lock with ink pen
🔐	locked with key	closed lock with key
🔑	key
🔒	locked	lock
🔓	unlocked	unlock
🔔	bell
🔖	bookmark
🔗	link
🔦	flashlight
🔧	wrench
🔨	hammer
🔩	nut and bolt
🔪	kitchen knife	hocho knife
🔬	microscope
🔭	telescope
🔮	crystal ball
🕋	kaaba
🕌	mosque
🕍	synagogue
🕯️	candle
🕶️	sunglasses	dark sunglasses
🖇️	linked paperclips	paperclips
🖊️	pen	lower left ballpoint pen
🖋️	fountain pen	lower left fountain pen
🖌️	paintbrush	lower left paintbrush
🖍️	crayon	lower left crayon
🖥️	desktop computer
🖨️	printer
🖲️	trackball
🗂️	card index dividers
🗃️	card file box
🗄️	file cabinet
🗑️	wastebasket
🗒️	spiral notepad	spiral note pad
🗓️	spiral calendar	spiral calendar pad
🗜️	clamp	compression
🗝️	old key
🗞️	rolled-up newspaper	rolled up newspaper newspaper roll
🗡️	dagger	dagger knife
🚪	door
🚬	cigarette	smoking
🚽	toilet
🚿	shower
🛁	bathtub
🛋️	couch and lamp
🛏️	bed
🛒	shopping cart
🛗	elevator
🥻	sari
🥼	lab coat
🥽	goggles
🥾	hiking boot
🥿	flat shoe
🦺	safety vest
🦽	manual wheelchair
🧑‍🩰	ballet dancer
🧢	billed cap
🧣	scarf
🧤	gloves
🧥	coat
🧦	socks
🧪	test tube
🧫	petri dish
🧬	dna
🧮	abacus
🧯	fire extinguisher
🧰	toolbox
🧲	magnet
🧴	lotion bottle
🧷	safety pin
🧹	broom
🧺	basket
🧻	roll of paper
🧼	soap
🧽	sponge
🧾	receipt
🩰	ballet shoes
🩱	one-piece swimsuit	one piece swimsuit
🩲	briefs	swim brief
🩳	shorts
🩴	thong sandal
🩸	drop of blood
🩹	adhesive bandage
🩺	stethoscope
🩻	x-ray	x ray
🩼	crutch
🪉	harp
🪊	trombone
🪋	meteor
🪌	eraser
🪍	net with handle
🪎	treasure chest
🪏	shovel
🪑	chair
🪒	razor
🪓	axe
🪔	diya lamp
🪕	banjo
🪖	military helmet
🪗	accordion
🪘	long drum
🪙	coin
🪚	carpentry saw
🪛	screwdriver
🪜	ladder
🪝	hook
🪞	mirror
🪟	window
🪠	plunger
🪣	bucket
🪥	toothbrush
🪦	headstone
🪧	placard
🪪	identification card
🪫	low battery
🪭	folding hand fan
🪮	hair pick
🪯	khanda
🫆	fingerprint
🫈	hairy creature
🫍	orca
🫯	fight cloud
#Symbols
#️⃣	keycap #	hash
*️⃣	keycap *	asterisk
0️⃣	keycap 0	zero
1️⃣	keycap 1	one
2️⃣	keycap 2	two
3️⃣	keycap 3	three
4️⃣	keycap 4	four
5️⃣	keycap 5	five
6️⃣	keycap 6	six
7️⃣	keycap 7	seven
8️⃣	keycap 8	eight
9️⃣	keycap 9	nine
©️	copyright
®️	registered
‼️	double exclamation mark	bangbang
⁉️	exclamation question mark	interrobang
™️	trade mark	tm
ℹ️	information	information source
↔️	left-right arrow	left right arrow
↕️	up-down arrow	arrow up down up down arrow
↖️	up-left arrow	arrow upper left up left arrow
↗️	up-right arrow	arrow upper right up right arrow
↘️	down-right arrow	arrow lower right down right arrow
↙️	down-left arrow	arrow lower left down left arrow
↩️	right arrow curving left	leftwards arrow with hook
↪️	left arrow curving right	arrow right hook
⏏️	eject button	eject symbol
⏩	fast-forward button	fast forward fast forward button
⏪	fast reverse button	rewind
⏫	fast up button	arrow double up
⏬	fast down button	arrow double down
⏭️	next track button	black right pointing double triangle with vertical bar
⏮️	last track button	previous track button black left pointing double triangle with vertical bar
⏯️	play or pause button	black right pointing triangle with double vertical bar
⏸️	pause button	double vertical bar
⏹️	stop button	black square for stop
⏺️	record button	black circle for record
Ⓜ️	circled m	m
▪️	black small square
▫️	white small square
▶️	play button	arrow forward
◀️	reverse button	arrow backward
◻️	white medium square
◼️	black medium square
◽	white medium-small square	white medium small square
◾	black medium-small square	black medium small square
☑️	check box with check	ballot box with check
☢️	radioactive	radioactive sign
☣️	biohazard	biohazard sign
☦️	orthodox cross
☪️	star and crescent
☮️	peace symbol
☯️	yin yang
☸️	wheel of dharma
♀️	female sign
♂️	male sign
♈	aries
♉	taurus
♊	gemini
♋	cancer
♌	leo
♍	virgo
♎	libra
♏	scorpio	scorpius
♐	sagittarius
♑	capricorn
♒	aquarius
♓	pisces
♻️	recycling symbol	recycle
♾️	infinity
♿	wheelchair symbol	wheelchair
⚕️	medical symbol
⚛️	atom symbol
⚜️	fleur-de-lis	fleur de lis
⚠️	warning
⚧️	transgender symbol
⚪	white circle
⚫	black circle
⛎	ophiuchus
⛔	no entry
✅	check mark button	white check mark
✔️	check mark	heavy check mark
✖️	multiply	heavy multiplication x
✝️	latin cross
✡️	star of david
✳️	eight-spoked asterisk	eight spoked asterisk
✴️	eight-pointed star	eight pointed black star eight pointed star
❇️	sparkle
❌	cross mark	x
❎	cross mark button	negative squared cross mark
❓	red question mark	question
❔	white question mark	grey question
❕	white exclamation mark	grey exclamation
❗	red exclamation mark	heavy exclamation mark exclamation
➕	plus	heavy plus sign
➖	minus	heavy minus sign
➗	divide	heavy division sign
➡️	right arrow	arrow right
➰	curly loop
➿	double curly loop	loop
⤴️	right arrow curving up	arrow heading up
⤵️	right arrow curving down	arrow heading down
⬅️	left arrow	arrow left
⬆️	up arrow	arrow up
⬇️	down arrow	arrow down
⬛	black large square
⬜	white large square
⭕	hollow red circle	o
〰️	wavy dash
〽️	part alternation mark
㊗️	japanese congratulations button	congratulations
㊙️	japanese secret button	secret
🅰️	a button (blood type)	a a button blood type
🅱️	b button (blood type)	b b button blood type
🅾️	o button (blood type)	o2 o button blood type
🅿️	p button	parking
🆎	ab button (blood type)	ab ab button blood type
🆑	cl button	cl
🆒	cool button	cool
🆓	free button	free
🆔	id button	id
🆕	new button	new
🆖	ng button	ng
🆗	ok button	ok
🆘	sos button	sos
🆙	up! button	up up button
🆚	vs button	vs
🈁	japanese here button	koko
🈂️	japanese service charge button	sa
🈚	japanese free of charge button	u7121
🈯	japanese reserved button	u6307
🈲	japanese prohibited button	u7981
🈳	japanese vacancy button	u7a7a
🈴	japanese passing grade button	u5408
🈵	japanese no vacancy button	u6e80
🈶	japanese not free of charge button	u6709
🈷️	japanese monthly amount button	u6708
🈸	japanese application button	u7533
🈹	japanese discount button	u5272
🈺	japanese open for business button	u55b6
🉐	japanese bargain button	ideograph advantage
🉑	japanese acceptable button	accept
🏧	atm sign	atm
💠	diamond with a dot	diamond shape with a dot inside
💱	currency exchange
💲	heavy dollar sign
💹	chart increasing with yen	chart
🔀	shuffle tracks button	twisted rightwards arrows
🔁	repeat button	repeat
🔂	repeat single button	repeat one
🔄	counterclockwise arrows button	arrows counterclockwise
🔅	dim button	low brightness
🔆	bright button	high brightness
🔇	muted speaker	mute
🔈	speaker low volume	speaker
🔉	speaker medium volume	sound
🔊	speaker high volume	loud sound
🔕	bell with slash	no bell
🔘	radio button
🔙	back arrow	back
🔚	end arrow	end
🔛	on! arrow	on on arrow
🔜	soon arrow	soon
🔝	top arrow	top
🔞	no one under eighteen	underage
🔟	keycap 10	ten keycap ten
🔠	input latin uppercase	capital abcd
🔡	input latin lowercase	abcd
🔢	input numbers	1234
🔣	input symbols	symbols
🔤	input latin letters	abc
🔯	dotted six-pointed star	six pointed star dotted six pointed star
🔰	japanese symbol for beginner	beginner
🔱	trident emblem	trident
🔲	black square button
🔳	white square button
🔴	red circle
🔵	blue circle	large blue circle
🔶	large orange diamond
🔷	large blue diamond
🔸	small orange diamond
🔹	small blue diamond
🔺	red triangle pointed up	small red triangle
🔻	red triangle pointed down	small red triangle down
🔼	upwards button	arrow up small
🔽	downwards button	arrow down small
🕉️	om	om symbol
🕎	menorah	menorah with nine branches
🗳️	ballot box with ballot	ballot box
🚫	prohibited	no entry sign
🚭	no smoking
🚮	litter in bin sign	put litter in its place
🚯	no littering	do not litter
🚰	potable water
🚱	non-potable water	non potable water
🚳	no bicycles
🚷	no pedestrians
🚸	children crossing
🚻	restroom
🚼	baby symbol
🚾	water closet	wc
🛂	passport control
🛃	customs
🛄	baggage claim
🛅	left luggage
🛐	place of worship
🟠	orange circle
🟡	yellow circle
🟢	green circle
🟣	purple circle
🟤	brown circle
🟥	red square
🟦	blue square
🟧	orange square
🟨	yellow square
🟩	green square
🟪	purple square
🟫	brown square
🟰	heavy equals sign
🦼	motorized wheelchair
#Flags
🇦🇨	ascension island	flag for ascension island
🇦🇩	andorra	flag for andorra
🇦🇪	united arab emirates	flag for united arab emirates
🇦🇫	afghanistan	flag for afghanistan
🇦🇬	antigua & barbuda	flag for antigua & barbuda antigua barbuda
🇦🇮	anguilla	flag for anguilla
🇦🇱	albania	flag for albania
🇦🇲	armenia	flag for armenia
🇦🇴	angola	flag for angola
🇦🇶	antarctica	flag for antarctica
🇦🇷	argentina	flag for argentina
🇦🇸	american samoa	flag for american samoa
🇦🇹	austria	flag for austria
🇦🇺	australia	flag for australia
🇦🇼	aruba	flag for aruba
🇦🇽	åland islands	flag for åland islands aland islands
🇦🇿	azerbaijan	flag for azerbaijan
🇧🇦	bosnia & herzegovina	flag for bosnia & herzegovina bosnia herzegovina
🇧🇧	barbados	flag for barbados
🇧🇩	bangladesh	flag for bangladesh
🇧🇪	belgium	flag for belgium
🇧🇫	burkina faso	flag for burkina faso
🇧🇬	bulgaria	flag for bulgaria
🇧🇭	bahrain	flag for bahrain
🇧🇮	burundi	flag for burundi
🇧🇯	benin	flag for benin
🇧🇱	st. barthélemy	flag for st. barthélemy st barthelemy
🇧🇲	bermuda	flag for bermuda
🇧🇳	brunei	flag for brunei
🇧🇴	bolivia	flag for bolivia
🇧🇶	caribbean netherlands	flag for caribbean netherlands
🇧🇷	brazil	flag for brazil
🇧🇸	bahamas	flag for bahamas
🇧🇹	bhutan	flag for bhutan
🇧🇻	bouvet island	flag for bouvet island
🇧🇼	botswana	flag for botswana
🇧🇾	belarus	flag for belarus
🇧🇿	belize	flag for belize
🇨🇦	canada	flag for canada
🇨🇨	cocos (keeling) islands	flag for cocos islands cocos islands
🇨🇩	congo-kinshasa	flag for congo kinshasa congo kinshasa
🇨🇫	central african republic	flag for central african republic
🇨🇬	congo-brazzaville	flag for congo brazzaville congo brazzaville
🇨🇭	switzerland	flag for switzerland
🇨🇮	côte d’ivoire	flag for côte d’ivoire cote divoire
🇨🇰	cook islands	flag for cook islands
🇨🇱	chile	flag for chile
🇨🇲	cameroon	flag for cameroon
🇨🇳	china	flag for china cn
🇨🇴	colombia	flag for colombia
🇨🇵	clipperton island	flag for clipperton island
🇨🇶	sark	flag for sark
🇨🇷	costa rica	flag for costa rica
🇨🇺	cuba	flag for cuba
🇨🇻	cape verde	flag for cape verde
🇨🇼	curaçao	flag for curaçao curacao
🇨🇽	christmas island	flag for christmas island
🇨🇾	cyprus	flag for cyprus
🇨🇿	czechia	flag for czech republic czech republic
🇩🇪	germany	flag for germany de
🇩🇬	diego garcia	flag for diego garcia
🇩🇯	djibouti	flag for djibouti
🇩🇰	denmark	flag for denmark
🇩🇲	dominica	flag for dominica
🇩🇴	dominican republic	flag for dominican republic
🇩🇿	algeria	flag for algeria
🇪🇦	ceuta & melilla	flag for ceuta & melilla ceuta melilla
🇪🇨	ecuador	flag for ecuador
🇪🇪	estonia	flag for estonia
🇪🇬	egypt	flag for egypt
🇪🇭	western sahara	flag for western sahara
🇪🇷	eritrea	flag for eritrea
🇪🇸	spain	flag for spain es
🇪🇹	ethiopia	flag for ethiopia
🇪🇺	european union	flag for european union eu
🇫🇮	finland	flag for finland
🇫🇯	fiji	flag for fiji
🇫🇰	falkland islands	flag for falkland islands
🇫🇲	micronesia	flag for micronesia
🇫🇴	faroe islands	flag for faroe islands
🇫🇷	france	flag for france fr
🇬🇦	gabon	flag for gabon
🇬🇧	united kingdom	flag for united kingdom gb uk
🇬🇩	grenada	flag for grenada
🇬🇪	georgia	flag for georgia
🇬🇫	french guiana	flag for french guiana
🇬🇬	guernsey	flag for guernsey
🇬🇭	ghana	flag for ghana
🇬🇮	gibraltar	flag for gibraltar
🇬🇱	greenland	flag for greenland
🇬🇲	gambia	flag for gambia
🇬🇳	guinea	flag for guinea
🇬🇵	guadeloupe	flag for guadeloupe
🇬🇶	equatorial guinea	flag for equatorial guinea
🇬🇷	greece	flag for greece
🇬🇸	south georgia & south sandwich islands	flag for south georgia & south sandwich islands south georgia south sandwich islands
🇬🇹	guatemala	flag for guatemala
🇬🇺	guam	flag for guam
🇬🇼	guinea-bissau	flag for guinea bissau guinea bissau
🇬🇾	guyana	flag for guyana
🇭🇰	hong kong sar china	flag for hong kong hong kong
🇭🇲	heard island & mcdonald islands	flag for heard & mcdonald islands heard mcdonald islands
🇭🇳	honduras	flag for honduras
🇭🇷	croatia	flag for croatia
🇭🇹	haiti	flag for haiti
🇭🇺	hungary	flag for hungary
🇮🇨	canary islands	flag for canary islands
🇮🇩	indonesia	flag for indonesia
🇮🇪	ireland	flag for ireland
🇮🇱	israel	flag for israel
🇮🇲	isle of man	flag for isle of man
🇮🇳	india	flag for india
🇮🇴	british indian ocean territory	flag for british indian ocean territory
🇮🇶	iraq	flag for iraq
🇮🇷	iran	flag for iran
🇮🇸	iceland	flag for iceland
🇮🇹	italy	flag for italy it
🇯🇪	jersey	flag for jersey
🇯🇲	jamaica	flag for jamaica
🇯🇴	jordan	flag for jordan
🇯🇵	japan	flag for japan jp
🇰🇪	kenya	flag for kenya
🇰🇬	kyrgyzstan	flag for kyrgyzstan
🇰🇭	cambodia	flag for cambodia
🇰🇮	kiribati	flag for kiribati
🇰🇲	comoros	flag for comoros
🇰🇳	st. kitts & nevis	flag for st. kitts & nevis st kitts nevis
🇰🇵	north korea	flag for north korea
🇰🇷	south korea	flag for south korea kr
🇰🇼	kuwait	flag for kuwait
🇰🇾	cayman islands	flag for cayman islands
🇰🇿	kazakhstan	flag for kazakhstan
🇱🇦	laos	flag for laos
🇱🇧	lebanon	flag for lebanon
🇱🇨	st. lucia	flag for st. lucia st lucia
🇱🇮	liechtenstein	flag for liechtenstein
🇱🇰	sri lanka	flag for sri lanka
🇱🇷	liberia	flag for liberia
🇱🇸	lesotho	flag for lesotho
🇱🇹	lithuania	flag for lithuania
🇱🇺	luxembourg	flag for luxembourg
🇱🇻	latvia	flag for latvia
🇱🇾	libya	flag for libya
🇲🇦	morocco	flag for morocco
🇲🇨	monaco	flag for monaco
🇲🇩	moldova	flag for moldova
🇲🇪	montenegro	flag for montenegro
🇲🇫	st. martin	flag for st. martin st martin
🇲🇬	madagascar	flag for madagascar
🇲🇭	marshall islands	flag for marshall islands
🇲🇰	north macedonia	flag for macedonia macedonia
🇲🇱	mali	flag for mali
🇲🇲	myanmar (burma)	flag for myanmar myanmar
🇲🇳	mongolia	flag for mongolia
🇲🇴	macao sar china	flag for macau macau
🇲🇵	northern mariana islands	flag for northern mariana islands
🇲🇶	martinique	flag for martinique
🇲🇷	mauritania	flag for mauritania
🇲🇸	montserrat	flag for montserrat
🇲🇹	malta	flag for malta
🇲🇺	mauritius	flag for mauritius
🇲🇻	maldives	flag for maldives
🇲🇼	malawi	flag for malawi
🇲🇽	mexico	flag for mexico
🇲🇾	malaysia	flag for malaysia
🇲🇿	mozambique	flag for mozambique
🇳🇦	namibia	flag for namibia
🇳🇨	new caledonia	flag for new caledonia
🇳🇪	niger	flag for niger
🇳🇫	norfolk island	flag for norfolk island
🇳🇬	nigeria	flag for nigeria
🇳🇮	nicaragua	flag for nicaragua
🇳🇱	netherlands	flag for netherlands
🇳🇴	norway	flag for norway
🇳🇵	nepal	flag for nepal
🇳🇷	nauru	flag for nauru
🇳🇺	niue	flag for niue
🇳🇿	new zealand	flag for new zealand
🇴🇲	oman	flag for oman
🇵🇦	panama	flag for panama
🇵🇪	peru	flag for peru
🇵🇫	french polynesia	flag for french polynesia
🇵🇬	papua new guinea	flag for papua new guinea
🇵🇭	philippines	flag for philippines
🇵🇰	pakistan	flag for pakistan
🇵🇱	poland	flag for poland
🇵🇲	st. pierre & miquelon	flag for st. pierre & miquelon st pierre miquelon
🇵🇳	pitcairn islands	flag for pitcairn islands
🇵🇷	puerto rico	flag for puerto rico
🇵🇸	palestinian territories	flag for palestinian territories
🇵🇹	portugal	flag for portugal
🇵🇼	palau	flag for palau
🇵🇾	paraguay	flag for paraguay
🇶🇦	qatar	flag for qatar
🇷🇪	réunion	flag for réunion reunion
🇷🇴	romania	flag for romania
🇷🇸	serbia	flag for serbia
🇷🇺	russia	flag for russia ru
🇷🇼	rwanda	flag for rwanda
🇸🇦	saudi arabia	flag for saudi arabia
🇸🇧	solomon islands	flag for solomon islands
🇸🇨	seychelles	flag for seychelles
🇸🇩	sudan	flag for sudan
🇸🇪	sweden	flag for sweden
🇸🇬	singapore	flag for singapore
🇸🇭	st. helena ascension & tristan da cunha	flag for st. helena st helena
🇸🇮	slovenia	flag for slovenia
🇸🇯	svalbard & jan mayen	flag for svalbard & jan mayen svalbard jan mayen
🇸🇰	slovakia	flag for slovakia
🇸🇱	sierra leone	flag for sierra leone
🇸🇲	san marino	flag for san marino
🇸🇳	senegal	flag for senegal
🇸🇴	somalia	flag for somalia
🇸🇷	suriname	flag for suriname
🇸🇸	south sudan	flag for south sudan
🇸🇹	são tomé & príncipe	flag for são tomé & príncipe sao tome principe
🇸🇻	el salvador	flag for el salvador
🇸🇽	sint maarten	flag for sint maarten
🇸🇾	syria	flag for syria
🇸🇿	eswatini	flag for swaziland swaziland
🇹🇦	tristan da cunha	flag for tristan da cunha
🇹🇨	turks & caicos islands	flag for turks & caicos islands turks caicos islands
🇹🇩	chad	flag for chad
🇹🇫	french southern and antarctic lands	flag for french southern territories french southern territories
🇹🇬	togo	flag for togo
🇹🇭	thailand	flag for thailand
🇹🇯	tajikistan	flag for tajikistan
🇹🇰	tokelau	flag for tokelau
🇹🇱	timor-leste	flag for timor leste timor leste
🇹🇲	turkmenistan	flag for turkmenistan
🇹🇳	tunisia	flag for tunisia
🇹🇴	tonga	flag for tonga
🇹🇷	türkiye	flag for turkey turkey tr
🇹🇹	trinidad & tobago	flag for trinidad & tobago trinidad tobago
🇹🇻	tuvalu	flag for tuvalu
🇹🇼	taiwan	flag for taiwan
🇹🇿	tanzania	flag for tanzania
🇺🇦	ukraine	flag for ukraine
🇺🇬	uganda	flag for uganda
🇺🇲	u.s. outlying islands	flag for u.s. outlying islands us outlying islands
🇺🇳	united nations
🇺🇸	united states	flag for united states us
🇺🇾	uruguay	flag for uruguay
🇺🇿	uzbekistan	flag for uzbekistan
🇻🇦	vatican city	flag for vatican city
🇻🇨	st. vincent & grenadines	flag for st. vincent & grenadines st vincent grenadines
🇻🇪	venezuela	flag for venezuela
🇻🇬	british virgin islands	flag for british virgin islands
🇻🇮	u.s. virgin islands	flag for u.s. virgin islands us virgin islands
🇻🇳	vietnam	flag for vietnam
🇻🇺	vanuatu	flag for vanuatu
🇼🇫	wallis & futuna	flag for wallis & futuna wallis futuna
🇼🇸	samoa	flag for samoa
🇽🇰	kosovo	flag for kosovo
🇾🇪	yemen	flag for yemen
🇾🇹	mayotte	flag for mayotte
🇿🇦	south africa	flag for south africa
🇿🇲	zambia	flag for zambia
🇿🇼	zimbabwe	flag for zimbabwe
🎌	crossed flags
🏁	chequered flag	checkered flag
🏳️	white flag	waving white flag
🏳️‍⚧️	transgender flag
🏳️‍🌈	rainbow flag
🏴	black flag	waving black flag
🏴‍☠️	pirate flag
🚩	triangular flag	triangular flag on post
""",
    )
}
